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

/** Saves [layout] under [name] with [words]; a layout of the same name is replaced. */
fun saveLayout(m: AppModel, layout: ShareLayout, name: String, words: String) = m.repo.saveLayout(layout.copy(name = name, words = words))

fun deleteLayout(m: AppModel, layout: ShareLayout) = m.repo.deleteLayout(layout)
