package com.lanlalor.kachik

import android.graphics.Bitmap

/**
 * Best-frame pick from the engine's burst ([CameraEngine.bestBurst]).
 */
internal suspend fun bestBurstSnapshot(model: AppModel): Bitmap? = model.engine.bestBurst()
