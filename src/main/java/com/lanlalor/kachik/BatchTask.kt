package com.lanlalor.kachik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds one new photo per selected shot, styled with [r]; the selected shots' own files stay as they are. */
suspend fun batchTask(m: AppModel, selected: List<Shot>, r: Recipe) {
    for (shot in selected) {
        // Each new entry gets a copy of the untouched original bytes beside its restyled JPEG.
        val styled = withContext(Dispatchers.Default) { RenderAppliedBitmap(DecodeOriginalBitmap(m, shot)(), r, shot.crop)() }
        withContext(Dispatchers.IO) {
            m.repo.keepJpeg(ReadOriginalBytes(m, shot)(), styled, r, shot.crop, sourceExtension = shot.sourceExtension, capturedAt = shot.date)
        }
    }
    m.message.value = "New photos added to your roll."
}
