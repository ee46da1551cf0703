/*
 * Decodes the shot's original image into a bitmap, passing 4096 to the repository decoder.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class DecodeOriginalBitmap(private val model: AppModel, private val shot: Shot) {
    suspend operator fun invoke(): Bitmap = model.repo.bitmap(model.repo.original(shot), 4096)
}
