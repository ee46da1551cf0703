/*
 * Picks a caption for the current recipe and mood and writes it to the caption state, with the
 * busy flag set while it works; suggestCaption makes fresh states for one run and returns the
 * caption afterwards.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** The caption for the sharing screen, which shows its own busy state. */
suspend fun suggestCaption(m: AppModel, mood: String): String =
    mutableStateOf("").also { GenerateCaption(m, mutableStateOf(false), mutableStateOf(mood), it).generate() }.value

private class GenerateCaption(
    private val model: AppModel,
    private val aiBusyState: MutableState<Boolean>,
    private val moodState: MutableState<String>,
    private val captionState: MutableState<String>
) {
    suspend fun generate() {
        aiBusyState.value = true
        val result = if (model.repo.prefs.getBoolean("ai", false)) {
            // Any exception from the AI call yields the offline caption instead.
            runCatching { model.ai.caption(model.recipe.value, moodState.value) }
                .getOrDefault(offlineCaption(model.recipe.value, moodState.value))
        } else {
            offlineCaption(model.recipe.value, moodState.value)
        }
        captionState.value = result
        aiBusyState.value = false
    }
}
