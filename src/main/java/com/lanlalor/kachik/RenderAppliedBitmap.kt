/*
 * Renders the bitmap with the recipe and crop fixed at construction time.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class RenderAppliedBitmap(
    private val bitmap: Bitmap,
    private val recipe: Recipe,
    private val crop: Crop
) {
    suspend operator fun invoke(): Bitmap = PhotoRenderer.render(bitmap, recipe, crop)
}
