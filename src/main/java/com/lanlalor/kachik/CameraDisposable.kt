package com.lanlalor.kachik

import androidx.compose.runtime.DisposableEffectResult

/** Closes each camera of the pair when the effect is disposed. */
class CameraDisposable(private val pair: List<CameraEngine>?) : DisposableEffectResult {
    override fun dispose() {
        // A null pair leaves nothing to close.
        pair?.forEach { it.close() }
    }
}
