/*
 * Returns the engine's best burst bitmap, or null when it yields none.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap

class BestBurstBitmap(private val model: AppModel) {
    suspend operator fun invoke(): Bitmap? = model.engine.bestBurst()
}
