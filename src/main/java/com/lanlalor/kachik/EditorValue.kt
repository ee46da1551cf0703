/*
 * Pairs a recipe with its photo crop as one editor state.
 */
package com.lanlalor.kachik

data class EditorValue(val recipe: Recipe, val crop: Crop)
