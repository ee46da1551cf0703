package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/**
 * The daily reference photograph Sparks.daily builds and caches: the day it is for, the file's
 * title, its thumbnail and source page URLs, artist, licence and licence URL, and when it was
 * cached (milliseconds).
 */
@Serializable
data class Reference(
    val day: String,
    val title: String,
    val image: String,
    val source: String,
    val artist: String,
    val licence: String,
    val licenceUrl: String,
    val cachedAt: Long
)
