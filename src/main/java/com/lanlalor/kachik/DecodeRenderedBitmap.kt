/*
 * Decodes the shot's rendered image into a bitmap, passing 4096 to the repository decoder.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class DecodeRenderedBitmap(private val model: AppModel, private val shot: Shot) {
    suspend operator fun invoke(): Bitmap = model.repo.bitmap(model.repo.rendered(shot), 4096)
}
