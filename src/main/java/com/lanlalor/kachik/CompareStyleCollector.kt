/*
 * Every emitted recipe sets the comparison label to "Your style", ignoring the recipe's contents.
 */
package com.lanlalor.kachik

import kotlinx.coroutines.flow.FlowCollector

class CompareStyleCollector(private val model: AppModel) : FlowCollector<Recipe> {
    override suspend fun emit(value: Recipe) {
        model.compare.value = "Your style"
    }
}
