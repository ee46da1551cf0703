package com.lanlalor.kachik

/** A year look. grain is the grain the "Year texture" preset gives it; a year without fade has none. */
data class Era(
    val year: Int,
    val name: String,
    val detail: String,
    val vignette: Float = 0f,
    val fade: Float = 0f,
    val grain: Float = fade * 2f,
)
