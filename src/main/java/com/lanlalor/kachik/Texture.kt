/*
 * Holds serializable grain and noise settings as an immutable value; the companion maps a preset
 * name to a fixed set of parameters.
 */
package com.lanlalor.kachik

import kotlinx.serialization.Serializable

@Serializable
data class Texture(
    val preset: String = "Year texture",
    val grain: Float = 0f,
    val size: Float = 1f,
    val softness: Float = 0.15f,
    val noise: Float = 0f,
    val chroma: Float = 0f,
    val shadows: Float = 0.7f,
    val reduction: Float = 0f,
    val variation: Int = 0
) {
    companion object {
        /**
         * Positional arguments fill grain, size and softness in order, unset fields keep their
         * defaults, and an unknown name gets all defaults with that name kept as preset.
         */
        fun preset(name: String): Texture = when (name) {
            "Everyday 400" -> Texture(name, 0.36f, 1.2f, 0.20f)
            "Fine 100" -> Texture(name, 0.20f, 0.70f, 0.10f)
            "Pushed 800" -> Texture(name, 0.57f, 2.10f, 0.25f)
            "Digital ISO" -> Texture(name, grain = 0.05f, size = 0.75f, noise = 0.38f, chroma = 0.20f, shadows = 0.90f)
            "Clean shadows" -> Texture(name, reduction = 0.40f)
            "Colour noise" -> Texture(name, noise = 0.42f, chroma = 0.85f, shadows = 0.85f)
            else -> Texture(name)
        }
    }
}
