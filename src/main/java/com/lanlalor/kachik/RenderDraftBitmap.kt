/*
 * Renders the source with the model's draft recipe and draft crop, read at invocation.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class RenderDraftBitmap(private val source: Bitmap, private val model: AppModel) {
    suspend operator fun invoke(): Bitmap = PhotoRenderer.render(source, model.draft.value, model.draftCrop.value)
}
