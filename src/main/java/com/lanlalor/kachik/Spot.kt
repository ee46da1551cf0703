/*
 * Immutable kotlinx-serializable record pairing a name and region with latitude/longitude
 * coordinates and string fields.
 */
package com.lanlalor.kachik

import kotlinx.serialization.Serializable

@Serializable
data class Spot(
    val name: String,
    val region: String,
    val lookID: String,
    val latitude: Double,
    val longitude: Double,
    val palette: String,
)
