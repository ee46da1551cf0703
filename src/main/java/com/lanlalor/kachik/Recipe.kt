package com.lanlalor.kachik

import kotlinx.serialization.Serializable
import kotlin.math.abs

/* A recipe is all the things you can tune, written down as plain words
 * and numbers. */
@Serializable
data class Recipe(
    val schema: Int = 1,
    val kind: String = "app.kachik.recipe",
    val name: String = "My style",
    val lookID: String = "sandstone",
    val era: Int = 2006,
    val tuning: Tuning = Tuning(),
    /* how strong the look is, 0..1 */
    val amount: Float = 1f,
    val misclick: Misclick = Misclick(),
    val camera: CameraStyle = CameraStyle(),
    val texture: Texture = Texture(),
    /* optional colour cube, 2..64 per side */
    val grade: Grade? = null
) {
    /* Reject anything out of range or unrecognised. Catalogue ids are
     * checked against the given sets and the built-in catalogue, and
     * numeric dials against their supported ranges. */
    fun validate(paletteIDs: Set<String>, characterIDs: Set<String>): Recipe {
        require(schema == 1 && kind == "app.kachik.recipe") { "This recipe version is not supported." }
        // A name must be non-blank and at most 30 characters.
        require(name.isNotBlank() && name.length <= 30)
        require(lookID in paletteIDs)
        require(era in Catalogue.years.map { it.year })
        require(camera.character in characterIDs)

        // a dial must be finite and inside its range
        fun check(v: Float, a: Float = 0f, b: Float = 1f) {
            // NaN fails every comparison and infinities exceed Float.MAX_VALUE, so neither passes;
            // the range bounds are inclusive.
            require(abs(v) <= Float.MAX_VALUE && v in a..b) { "Recipe contains an invalid adjustment." }
        }

        check(amount)
        check(camera.strength)
        check(tuning.warmth, -0.25f, 0.25f)
        check(tuning.saturation, 0.5f, 1.5f)
        check(tuning.contrast, 0.8f, 1.2f)
        check(misclick.strength)
        require(misclick.pattern in 0..2 && Catalogue.misclicks.containsKey(misclick.kind))
        require(texture.variation in 0..2)
        // "Your texture" is accepted even though it is not a catalogue preset key.
        require(texture.preset in Catalogue.textures + "Your texture")
        for (value in listOf(texture.grain, texture.softness, texture.noise, texture.chroma, texture.shadows, texture.reduction)) {
            check(value)
        }
        check(texture.size, 0.5f, 3f)
        // The dimension is checked before floats() is called.
        grade?.let { require(it.dimension in 2..64); it.floats() }
        // Returns the same recipe so validation can be chained.
        return this
    }

    /* Choosing a character adopts its whole signature: clean colour, the
     * present year and its texture. Choosing "off" keeps your colour and
     * year. */
    fun withCharacter(c: Character): Recipe =
        if (c.id == "off") {
            // Only the camera changes, so colour, year, texture and tuning stay as they were.
            copy(camera = CameraStyle(c.id))
        } else {
            copy(
                lookID = "clean-light",
                era = 2026,
                camera = CameraStyle(c.id),
                texture = Texture.preset(c.preset)
            )
        }

    /* the same recipe with one thing pulled back, the original, or
     * without the year */
    fun compared(mode: String): Recipe =
        when {
            // The rest of the mode is passed on as the component name, so "Without grain" becomes
            // "grain".
            mode.startsWith("Without ") -> withoutComponent(mode.removePrefix("Without "))
            mode == "Original" -> copy(
                lookID = "clean-light",
                era = 2026,
                tuning = Tuning(),
                amount = 0f,
                misclick = Misclick(),
                camera = CameraStyle(),
                texture = Texture.preset("Off"),
                grade = null
            )
            mode == "Year off" -> copy(era = 2026)
            else -> this
        }

    fun summary(): String {
        // The "off" character adds no prefix.
        val character = Catalogue.characters.firstOrNull { it.id == camera.character && it.id != "off" }?.name
            ?.let { "$it · " } ?: ""
        // A lookID missing from the palettes shows as "Your colour", giving for example "Your
        // colour + 2006".
        return "${character}${Catalogue.palettes.firstOrNull { it.id == lookID }?.name ?: "Your colour"} + $era"
    }
}
