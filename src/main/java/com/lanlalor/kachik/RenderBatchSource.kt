package com.lanlalor.kachik

import android.graphics.Bitmap

/** The first selected shot's original, which the batch dialog previews the chosen style on; null when it cannot be decoded. */
suspend fun renderBatchSource(selected: List<Shot>, m: AppModel): Bitmap? =
    selected.firstOrNull()?.let { runCatching { DecodeOriginalBitmap(m, it)() }.getOrNull() }
