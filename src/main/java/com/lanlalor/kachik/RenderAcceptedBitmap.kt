/*
 * Renders the bitmap with the model's recipe and crop as read when invoked.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class RenderAcceptedBitmap(private val bitmap: Bitmap, private val model: AppModel) {
    suspend operator fun invoke(): Bitmap =
        PhotoRenderer.render(bitmap, model.recipe.value, model.crop.value)
}
