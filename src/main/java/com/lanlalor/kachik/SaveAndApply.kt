/*
 * Saves the current recipe with its trimmed name, then makes that recipe the draft, closes naming,
 * applies it through the model and posts a confirmation message.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveAndApply(
    private val model: AppModel,
    private val recipeState: State<Recipe>,
    private val nameState: MutableState<String>,
    private val namingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The save runs on the IO dispatcher, and the steps below wait until it finishes. If it
        // throws, none of them run.
        withContext(Dispatchers.IO) { model.repo.saveRecipe(recipeState.value.copy(name = nameState.value.trim())) }
        model.draft.value = recipeState.value.copy(name = nameState.value.trim())
        namingState.value = false
        model.applyWork()
        model.message.value = "Recipe saved and applied."
    }
}
