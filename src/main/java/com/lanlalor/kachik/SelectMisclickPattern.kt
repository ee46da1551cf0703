package com.lanlalor.kachik

import androidx.compose.runtime.State

internal class SelectMisclickPattern(
    private val model: AppModel,
    private val index: Int,
    private val recipeState: State<Recipe>,
) : () -> Unit {
    override fun invoke() {
        // Resets the comparison label and keeps the current recipe except for the misclick pattern.
        model.compare.value = "Your style"
        model.draft.value = recipeState.value.copy(misclick = recipeState.value.misclick.copy(pattern = index))
    }
}
