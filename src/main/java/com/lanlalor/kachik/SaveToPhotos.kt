/*
 * Composes the styled bitmap into a full-size photo using the watermark and stamp preferences
 * (both on by default), exports it on the IO dispatcher, then posts a confirmation message.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Composes the styled photo at full size and exports it to Photos. */
suspend fun saveToPhotos(m: AppModel, styled: State<Bitmap?>) {
    val out = withContext(Dispatchers.IO) {
        // The non-null assertion throws if no styled image exists yet, so nothing is exported and
        // no message appears.
        m.repo.composePhoto(styled.value!!,
            ShareLayout(
                name = "Photo", type = "Photo", quality = "Full size",
                watermark = m.repo.prefs.getBoolean("watermark", true),
                stamp = m.repo.prefs.getBoolean("stamp", true),
            ), "", m.capturedAt)
    }
    withContext(Dispatchers.IO) {
        m.repo.exportMedia(out)
    }
    m.message.value = "Saved to Photos."
}
