package com.lanlalor.kachik

import android.graphics.Bitmap

// === BEST BURST FRAME ======================================================================

/**
 * Best-frame pick from the engine's burst ([Engine.bestBurst]).
 */
internal suspend fun bestBurstSnapshot(model: AppModel): Bitmap? = model.engine.bestBurst()
