/*
 * Deletes a recipe through the repository on the IO dispatcher, suspending until done.
 */
package com.lanlalor.kachik

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecipe(model: AppModel, recipe: Recipe) {
    withContext(Dispatchers.IO) {
        model.repo.deleteRecipe(recipe)
    }
}
