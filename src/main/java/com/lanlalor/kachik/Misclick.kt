package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/** A camera mistake applied over a photo. kind names the design; strength sets how strong it is. */
@Serializable
data class Misclick(
    val enabled: Boolean = false,
    val strength: Float = 0.65f,
    val pattern: Int = 0,
    val kind: String = "crackedLens",
)
