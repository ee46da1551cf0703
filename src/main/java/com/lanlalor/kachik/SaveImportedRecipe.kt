/*
 * Saves a recipe through the repository on the IO dispatcher, suspending until the write returns.
 */
package com.lanlalor.kachik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveImportedRecipe(model: AppModel, recipe: Recipe) {
    withContext(Dispatchers.IO) {
        model.repo.saveRecipe(recipe)
    }
}
