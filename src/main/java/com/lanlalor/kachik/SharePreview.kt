package com.lanlalor.kachik

import android.graphics.Bitmap

/** The selected shot at [index], as its styled file decoded. */
suspend fun sourceBitmap(m: AppModel, selected: List<Shot>, index: Int): Bitmap = DecodeRenderedBitmap(m, selected[index])()

/**
 * The layout preview: the file Repository.composePhoto would share, decoded small. The file is
 * deleted even when decoding throws.
 */
fun previewBitmap(m: AppModel, base: Bitmap, layout: ShareLayout, words: String): Bitmap {
    val file = m.repo.composePhoto(base, layout, words, m.current.value?.date ?: m.capturedAt)
    try { return m.repo.bitmap(file, 1080) } finally { file.delete() }
}
