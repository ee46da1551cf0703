/*
 * Defines the editor's tool groups, baseline recipe, per-group reset, and a test for whether a
 * tool differs from its default. reset builds a new EditorValue for the group and renames the
 * recipe only when something changed.
 */
package com.lanlalor.kachik

object EditorDefaults {
    val groups: LinkedHashMap<String, List<String>> = linkedMapOf(
        "Looks" to listOf("Colour", "Character", "Year"),
        "Effects" to listOf("Texture", "Misclick"),
        "Adjust" to listOf("Adjust", "Crop"),
    )
    val original: Recipe get() = Recipe(lookID = "clean-light", era = 2026)

    /** Resets the tools of the given group to their defaults; any other group resets the whole recipe but its name. */
    fun reset(value: EditorValue, group: String): EditorValue {
        val r = value.recipe
        val result = when (group) {
            "Looks" -> {
                // Texture is cleared only when it equals the current character's preset (never for
                // "off"), so a hand-set texture survives a Looks reset.
                val inheritedTexture = Catalogue.characters.firstOrNull { it.id == r.camera.character }?.takeIf { it.id != "off" }?.let { Texture.preset(it.preset) }
                value.copy(recipe = r.copy(
                    lookID = "clean-light",
                    era = 2026,
                    amount = 1f,
                    camera = CameraStyle(),
                    texture = if (r.texture == inheritedTexture) Texture() else r.texture,
                    grade = null))
            }
            "Effects" -> value.copy(recipe = r.copy(misclick = Misclick(), texture = Texture()))
            "Adjust" -> EditorValue(r.copy(tuning = Tuning(), amount = 1f), Crop())
            else -> EditorValue(original.copy(name = r.name), Crop())
        }
        // An unchanged reset keeps the name; any change, including the whole-recipe reset, sets
        // "My style".
        if (result == value) return value
        return result.copy(recipe = result.recipe.copy(name = "My style"))
    }

    fun active(r: Recipe, tool: String, crop: Crop = Crop()): Boolean = when (tool) {
        "Colour" -> r.grade != null || (r.amount > 0f && Catalogue.palettes.firstOrNull { it.id == r.lookID }?.let { it.warmth != 0f || it.saturation != 1f || it.contrast != 1f || it.tint != 0f || it.lift != 0f } == true)
        "Year" -> r.era != 2026
        "Character" -> r.camera.character != "off" && r.camera.strength > 0f
        "Texture" -> if (r.texture.preset == "Year texture") Catalogue.years.first { it.year == r.era }.grain > 0f else (r.texture.grain > 0f || r.texture.noise > 0f || r.texture.reduction > 0f)
        "Misclick" -> r.misclick.enabled && r.misclick.strength > 0f
        "Adjust" -> r.tuning != Tuning() || r.amount != 1f
        "Crop" -> crop != Crop()
        else -> false
    }
}
