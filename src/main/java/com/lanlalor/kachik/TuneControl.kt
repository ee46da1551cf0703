package com.lanlalor.kachik

/**
 * The adjustable controls of a [Recipe].
 *
 * Each control knows how to read and write its own value on a [Recipe].
 */
enum class TuneControl(val title: String, val range: ClosedFloatingPointRange<Float>, val neutral: Float) {
    /**
     * Neutral values match the Tuning defaults, so a fresh Recipe reads as untouched; Strength is
     * Recipe.amount instead.
     */
    Warmth("Warmth", -0.25f..0.25f, 0f),
    Depth("Colour depth", 0.5f..1.5f, 1f),
    Contrast("Contrast", 0.8f..1.2f, 1f),
    Strength("Colour strength", 0f..1f, 1f);

    fun value(r: Recipe): Float = when (this) {
        Warmth -> r.tuning.warmth
        Depth -> r.tuning.saturation
        Contrast -> r.tuning.contrast
        Strength -> r.amount
    }

    fun set(r: Recipe, v: Float): Recipe {
        // Out-of-range input is clamped, not rejected: Warmth set to 0.4 stores 0.25.
        val c = v.coerceIn(range)
        return when (this) {
            Warmth -> r.copy(tuning = r.tuning.copy(warmth = c))
            Depth -> r.copy(tuning = r.tuning.copy(saturation = c))
            Contrast -> r.copy(tuning = r.tuning.copy(contrast = c))
            Strength -> r.copy(amount = c)
        }
    }
}
