package com.lanlalor.kachik

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Draws the photo card of the selected shots and saves it to Photos. */
suspend fun dumpTask(m: AppModel, context: Context, selected: List<Shot>, layout: String, format: String, words: String, watermark: Boolean) {
    withContext(Dispatchers.IO) { m.repo.exportMedia(m.repo.composeDump(selected, layout, format, words, watermark)) }
    m.message.value = "Saved to Photos."
}
