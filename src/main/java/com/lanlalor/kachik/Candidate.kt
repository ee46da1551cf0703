package com.lanlalor.kachik

/**
 * One card of a candidates row: the id handed back when it is chosen, the card's title and
 * subtitle, and the whole recipe it would apply, which its thumbnail is rendered with.
 */
data class Candidate(val id: String, val title: String, val subtitle: String, val recipe: Recipe)
