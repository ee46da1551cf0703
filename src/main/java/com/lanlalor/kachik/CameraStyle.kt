package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/** The camera character a recipe shoots through; "off" is none. strength is a 0..1 dial. */
@Serializable
data class CameraStyle(val character: String = "off", val strength: Float = 1f)
