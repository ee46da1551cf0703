package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/**
 * Only name is required when decoding; absent fields take these defaults.
 */
@Serializable
data class ShareLayout(
    val name: String,
    val type: String = "Photo",
    val format: String = "Original",
    val quality: String = "Share ready",
    val watermark: Boolean = true,
    val stamp: Boolean = true,
    val paperColour: Boolean = true,
    val words: String = "",
)
