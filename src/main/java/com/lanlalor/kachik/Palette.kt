/*
 * Holds one palette record (text fields, a hex string, numeric adjustments and coordinates) that
 * kotlinx.serialization can encode and decode.
 */
package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/**
 * Only the numeric fields have defaults, so decoding fails unless all six string fields are
 * present.
 */
@Serializable
data class Palette(
    val id: String,
    val name: String,
    val place: String,
    val note: String,
    val hex: String,
    val collection: String,
    val warmth: Float = 0f,
    val saturation: Float = 1f,
    val contrast: Float = 1f,
    val tint: Float = 0f,
    val lift: Float = 0f,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
)
