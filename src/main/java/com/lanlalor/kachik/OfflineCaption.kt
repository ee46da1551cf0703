package com.lanlalor.kachik

/**
 * The caption written without AI: the mood, or the year's name when no mood is given, then the
 * recipe, for example "Sunday slow · Sandstone + 2006" or "Party flash · Sandstone + 2006".
 */
fun offlineCaption(recipe: Recipe, mood: String): String {
    val era = Catalogue.years.firstOrNull { it.year == recipe.era }?.name ?: "${recipe.era}"
    val opening = mood.trim().take(60).ifBlank { era }.replaceFirstChar { it.uppercase() }
    return "$opening · ${recipe.summary()}".take(120)
}
