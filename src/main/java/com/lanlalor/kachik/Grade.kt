package com.lanlalor.kachik

import kotlinx.serialization.Serializable

/** A custom colour cube: dimension per side, values as r,g,b triplets with red changing fastest. */
@Serializable
data class Grade(val dimension: Int, val values: List<Float>) {
    fun floats(): FloatArray {
        require(values.size == dimension * dimension * dimension * 3) { "The colour cube is incomplete." }
        return values.toFloatArray()
    }
}
