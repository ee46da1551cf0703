package com.lanlalor.kachik

import kotlinx.serialization.Serializable

// A captured shot: its source plus the recipe that renders it.
//
// sourceExtension records the source file's own format; it defaults to jpg
// when absent from the serialized form.
@Serializable
data class Shot(
    val id: String,
    val date: Long,
    val recipe: Recipe,
    val crop: Crop = Crop(),
    val video: Boolean = false,
    val raw: Boolean = false,
    val duration: Long = 0L,
    val sourceExtension: String = "jpg",
)
