package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/**
 * Adjustments carried by a [Recipe].
 *
 * - [warmth]: warm/cool bias.
 * - [saturation]: colour depth.
 * - [contrast]: contrast.
 */
@Serializable
data class Tuning(
    val warmth: Float = 0f,      // -0.25..0.25, 0 = neutral
    val saturation: Float = 1f,  // 0.5..1.5,   1 = neutral
    val contrast: Float = 1f,    // 0.8..1.2,   1 = neutral
)
