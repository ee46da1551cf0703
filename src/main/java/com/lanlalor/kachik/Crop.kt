package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/** Crop frame of the photo: aspect ratio and rotation. */
@Serializable data class Crop(val ratio: Float = 0.75f, val rotation: Int = 0)
