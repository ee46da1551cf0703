/*
 * Saves the recipe, then makes it the editor draft, sets comparison and screen, and clears the
 * import state.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

internal suspend fun importRecipe(
    model: AppModel,
    recipe: Recipe,
    importedState: MutableState<Recipe?>
) {
    saveImportedRecipe(model, recipe)
    model.draft.value = recipe
    model.compare.value = "Your style"
    model.screen.value = "editor"
    importedState.value = null
}
