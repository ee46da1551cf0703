package com.lanlalor.kachik

/**
 * Only the exact route "editor" uses the comparison string; others ignore it.
 */
class ComparedRecipeSelector {
    // The editor route shows the recipe being edited; every other route shows the applied one.
    suspend operator fun invoke(route: String, applied: Recipe, editing: Recipe, comparison: String): Recipe =
        if (route == "editor") editing.compared(comparison) else applied
}
