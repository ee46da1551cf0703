/*
 * Deletes the recipe first, then clears the held recipe state once deletion returns.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

internal suspend fun confirmDeleteRecipe(
    model: AppModel,
    recipe: Recipe,
    deleteState: MutableState<Recipe?>
) {
    deleteRecipe(model, recipe)
    deleteState.value = null
}
