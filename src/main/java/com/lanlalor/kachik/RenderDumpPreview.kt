/*
 * Composes the selected shots into a temporary dump file, decodes it into a preview bitmap at 700,
 * then deletes the file, returning null if any step throws.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

fun renderDumpPreview(
    model: AppModel,
    selected: List<Shot>,
    layout: String,
    format: String,
    words: String,
    watermark: Boolean
): Bitmap? {
    return try {
        val file = model.repo.composeDump(selected, layout, format, words, watermark)
        var bitmap: Bitmap? = null
        try {
            bitmap = model.repo.bitmap(file, 700)
        } finally {
            // The composed dump is only needed to decode the preview
            file.delete()
        }
        bitmap
    } catch (_: Throwable) {
        null
    }
}
