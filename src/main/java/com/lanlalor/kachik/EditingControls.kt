/*
 * Compose controls for the photo editor: undo and redo buttons, a reset menu, dismissible tips for
 * each group, an exercise suggestion button, and a dialog that switches recipe components off and
 * back on. Every control works through one shared AppModel. Each reads its StateFlows
 * (historyVersion, busy, draft), writes its mutable values (draft, compare, tool, message) or
 * calls its history and reset methods. Dismissed tips are saved in m.repo.prefs. The two Recipe
 * extensions work as a pair: withoutComponent clears one component, and restoringComponent copies
 * that component back from a recipe saved earlier.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Redo
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * A static composition local that defaults to null, so code reading it outside a provider gets
 * null instead of an error; when the provided model changes, everything below the provider
 * recomposes.
 */
val LocalEditModel: ProvidableCompositionLocal<AppModel?> = staticCompositionLocalOf<AppModel?> { null }

@Composable
fun HistoryControls(
    m: AppModel,
    modifier: Modifier = Modifier,
    review: Boolean = false,
) {
    val version by m.historyVersion.collectAsStateWithLifecycle()
    val busy by m.busy.collectAsStateWithLifecycle()
    // canUndo and canRedo are cached in remember blocks keyed on historyVersion, so they are read
    // again only when that counter changes, not on every recomposition.
    val canUndo = remember(version) { m.canUndo }
    val canRedo = remember(version) { m.canRedo }
    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // When review is true, the buttons step through history with reviewHistory (false goes
        // back, true goes forward) instead of undoEdit and redoEdit. Both buttons stay disabled
        // while busy is true.
        IconAction(
            Icons.Outlined.Undo,
            "Undo edit",
            canUndo && !busy,
            remember(m, review) { { if (review) m.reviewHistory(false) else m.undoEdit() } },
        )
        IconAction(
            Icons.Outlined.Redo,
            "Redo edit",
            canRedo && !busy,
            remember(m, review) { { if (review) m.reviewHistory(true) else m.redoEdit() } },
        )
    }
}

@Composable
fun ResetMenu(m: AppModel) {
    // Whether the menu is open is held only in this composition; choosing any item closes it
    // again.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = remember { { open = true } }) {
            Text("Reset", color = muted, style = MaterialTheme.typography.labelSmall)
        }
        // The items are the EditorDefaults.groups keys in their iteration order, followed by "all
        // to original". Each label is the key with "Reset " in front, for example "Reset Looks",
        // and the same string is passed to resetPanel.
        DropdownMenu(open, onDismissRequest = remember { { open = false } }) {
            (EditorDefaults.groups.keys.toList() + "all to original").forEach { group ->
                DropdownMenuItem(
                    text = { Text("Reset $group") },
                    onClick = remember(m, group) {
                        {
                            m.resetPanel(group)
                            open = false
                        }
                    },
                )
            }
        }
    }
}

@Composable
fun EditingTip(m: AppModel, group: String) {
    // The tip shows only if the global "editingTips" pref is true (it defaults to true) and
    // "tip.<group>" has not been set. Because the state is keyed on group, switching groups reads
    // the prefs again. For example, once "tip.Effects" is true, the Effects tip stays hidden.
    var visible by remember(group) {
        mutableStateOf(
            m.repo.prefs.getBoolean("editingTips", true) &&
                !m.repo.prefs.getBoolean("tip.$group", false),
        )
    }
    if (!visible) return
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
        Text(
            when (group) {
                "Looks" -> "Mix a colour, camera character and year. Compare with Before at any time."
                "Effects" -> "Texture and Misclicks are reversible. Double-tap a slider to reset it."
                else -> "Select one adjustment, then drag the photo or slider. Every reset can be undone."
            },
            Modifier.weight(1f),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        IconAction(
            Icons.Outlined.Close,
            "Dismiss editing tip",
            onClick = remember(m, group) {
                {
                    // Clearing the local flag first hides the tip at once. apply() writes the pref
                    // in the background, and that saved flag keeps the tip hidden the next time
                    // the remember block runs.
                    visible = false
                    m.repo.prefs.edit().putBoolean("tip.$group", true).apply()
                }
            },
        )
    }
}

@Composable
fun RecipeExercise(m: AppModel, r: Recipe) {
    val scope = rememberCoroutineScope()
    // This busy flag belongs to this button only and is separate from m.busy.
    var busy by remember { mutableStateOf(false) }
    Action(
        if (busy) "Thinking…" else "Suggest a shooting exercise",
        enabled = !busy,
        onClick = remember(scope, r, m) {
            {
                scope.launch {
                    busy = true
                    try {
                        // The theme comes from the first Sparks prompt whose palette equals the
                        // recipe's lookID, with "Colour" as the fallback. The local hint is built
                        // first for two reasons: it is the result when the "ai" pref is off (the
                        // default), and it is the fallback if m.ai.coach throws.
                        val theme = Sparks.prompts.find { it.palette == r.lookID }?.theme ?: "Colour"
                        val local = Sparks.hint(theme)
                        m.message.value = if (!m.repo.prefs.getBoolean("ai", false)) {
                            local
                        } else {
                            runCatching { m.ai.coach(r) }.getOrDefault(local)
                        }
                    } finally {
                        // Because this runs in finally, the button is enabled again even if the
                        // work throws or the coroutine is cancelled.
                        busy = false
                    }
                }
            }
        },
    )
}

/**
 * An unknown tool name returns the recipe unchanged. The "Colour" case zeroes amount and clears
 * grade but keeps lookID; restoringComponent copies lookID back together with those two fields.
 */
fun Recipe.withoutComponent(tool: String): Recipe = when (tool) {
    "Colour" -> copy(amount = 0f, grade = null)
    "Adjust" -> copy(tuning = Tuning())
    "Texture" -> copy(texture = Texture.preset("Off"))
    "Year" -> copy(era = 2026)
    "Character" -> copy(camera = camera.copy(character = "off"))
    "Misclick" -> copy(misclick = misclick.copy(enabled = false))
    else -> this
}

/**
 * Only the named component's fields are copied from prior. Changes made to other components after
 * this one was switched off are kept.
 */
fun Recipe.restoringComponent(tool: String, prior: Recipe): Recipe = when (tool) {
    "Colour" -> copy(lookID = prior.lookID, amount = prior.amount, grade = prior.grade)
    "Adjust" -> copy(tuning = prior.tuning)
    "Texture" -> copy(texture = prior.texture)
    "Year" -> copy(era = prior.era)
    "Character" -> copy(camera = prior.camera)
    "Misclick" -> copy(misclick = prior.misclick)
    else -> this
}

@Composable
fun EffectsOverview(m: AppModel, close: () -> Unit) {
    val r by m.draft.collectAsStateWithLifecycle()
    // Recipe as it was before each component was switched off, used to restore it
    val hidden = remember { mutableMapOf<String, Recipe>() }
    // Setting compare back to "Your style" before closing means no "Without ..." comparison is
    // left showing after the dialog is dismissed.
    val closeAll = remember(m, close) { { m.compare.value = "Your style"; close() } }
    KachikDialog(
        onDismissRequest = closeAll,
        confirmButton = {
            DialogTextButton(
                onClick = closeAll,
                content = {
                    Text("Close")
                },
            )
        },
        title = { Text("Components") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Note("Switch a component off, compare without it, or open its controls. Your original stays clean.")
                listOf("Colour", "Character", "Year", "Texture", "Misclick", "Adjust").forEach { tool ->
                    val active = EditorDefaults.active(r, tool)
                    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                        TextButton(
                            onClick = remember(m, tool, close) {
                                {
                                    // Selecting a tool also sets compare back to "Your style", so
                                    // its controls open on the full recipe.
                                    m.tool.value = tool
                                    m.compare.value = "Your style"
                                    close()
                                }
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text(tool) }
                        TextButton(
                            onClick = remember(m, tool) {
                                {
                                    // Pressing Compare again for the same tool returns to "Your
                                    // style". Pressing another tool's Compare switches straight to
                                    // that tool, for example from "Without Year" to "Without
                                    // Texture".
                                    m.compare.value =
                                        if (m.compare.value == "Without $tool") "Your style"
                                        else "Without $tool"
                                }
                            },
                            content = {
                                Text(
                                    "Compare",
                                    color = muted,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            },
                        )
                        // Switching a component off saves the current draft under its tool name,
                        // then writes the stripped copy. Switching it on restores the component
                        // only if a saved recipe exists. The lambda is keyed on r, so it always
                        // works from the latest draft.
                        Switch(
                            active,
                            remember(hidden, tool, r, m) {
                                { on ->
                                    if (!on) {
                                        hidden[tool] = r
                                        m.draft.value = r.withoutComponent(tool)
                                    } else {
                                        hidden[tool]?.let { m.draft.value = r.restoringComponent(tool, it) }
                                    }
                                }
                            },
                            enabled = active || hidden.containsKey(tool),
                        )
                    }
                }
                Action(
                    "Reset all to original",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = remember(m, close) { { m.resetPanel("all"); close() } },
                )
            }
        },
    )
}
