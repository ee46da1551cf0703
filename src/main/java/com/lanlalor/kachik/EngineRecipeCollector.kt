/*
 * Pushes each emitted recipe into the engine, replacing its current recipe.
 */
package com.lanlalor.kachik

import kotlinx.coroutines.flow.FlowCollector

class EngineRecipeCollector(private val model: AppModel) : FlowCollector<Recipe> {
    override suspend fun emit(value: Recipe) {
        model.engine.recipe = value
    }
}
