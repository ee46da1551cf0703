/*
 * Drives the editor's tool rail from two pieces of shared state: the current group and the model's
 * current tool (m.tool). selectGroup changes both, restoring the tool remembered for the group.
 * setRecipesTool changes only the tool. addToolItems reads both states to decide which chips to
 * show and which one is selected. toolContentsBox renders the panel for the current tool, and
 * keeps each tool's saved panel state under its tool name.
 */
package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Switches to the given group and restores the tool last used in it. */
internal fun selectGroup(
    label: String,
    m: AppModel,
    lastTools: Map<String, String>,
    group: MutableState<String>,
) {
    // Both the group state and m.tool change in this call, and addToolItems reads both of them
    // when it picks which chips to show and which one is selected.
    setGroup(group, label)
    // getValue throws if the label has no entry, so every group label needs a remembered tool
    // before it can be selected.
    m.tool.value = lastTools.getValue(label)
}

/**
 * The group is left unchanged, so leaving Recipes falls back to that group's tool list.
 */
internal fun setRecipesTool(
    m: AppModel,
) { m.tool.value = "Recipes" }

/** Shows the effects overview. */
internal fun showEffectsOverview(
    effectsOverview: MutableState<Boolean>,
) { setEffectsOverview(effectsOverview, true) }

/**
 * Adapter that takes the lazy row scope as a plain argument instead of a receiver, then forwards
 * everything unchanged to addToolItems.
 */
internal fun categoryTabs(tool: State<String>, group: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, m: AppModel, recipe: State<Recipe>, crop: State<Crop>, row: LazyListScope) =
    row.addToolItems(tool, group, focusManager, keyboard, m, recipe, crop)

/**
 * While "Recipes" is the current tool, the row shows only that chip and ignores the group.
 * Otherwise an unknown group makes getValue throw.
 */
internal fun LazyListScope.addToolItems(
    toolState: State<String>,
    group: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    m: AppModel,
    recipe: State<Recipe>,
    crop: State<Crop>,
) {
    // Receiver: LazyListScope for this row.
    val tools = if (toolOf(toolState) == "Recipes") listOf("Recipes") else EditorDefaults.groups.getValue(groupOf(group))
    // Tool names double as item keys, so names within one group must be unique, because duplicate
    // keys make the lazy list throw.
    items(tools, key = { it }) { tool -> // Renders one tool row button.
        FilterChip(selected = toolOf(toolState) == tool, onClick = SelectTool(tool, focusManager, keyboard, m, toolState), label = { Text(tool) })
    }
}

/**
 * Saved panel state is keyed only by tool name, so two tools with the same name would share it.
 */
@Composable
internal fun BoxScope.toolContentsBox(
    toolContents: SaveableStateHolder,
    toolState: State<String>,
    scroller: ScrollState,
    shortWide: Boolean,
    comparisonControls: @Composable () -> Unit,
    collectionControls: @Composable () -> Unit,
    m: AppModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    search: MutableState<String>,
    keyboardVisible: State<Boolean>,
    recipe: State<Recipe>,
    selectedTexture: MutableState<String>,
    selectedTune: MutableState<TuneControl>,
    lut: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    crop: State<Crop>,
    group: MutableState<String>,
    searchFocused: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<String, Boolean>,
    nearby: MutableState<List<Spot>>,
    collection: MutableState<String>,
    source: State<Bitmap?>,
    family: MutableState<String>,
    master: State<Bitmap?>,
    libraryGuard: MutableState<Boolean>,
) {
    // Receiver: BoxScope of the scroll viewport; tool state is saved per tool name.
    toolContents.SaveableStateProvider(toolOf(toolState)) {
        // SaveableStateProvider keeps the rememberSaveable state inside this panel under the
        // current tool name. When the user switches to another tool and back, that tool's panel
        // gets its saved state again, not a fresh one.
        EditorToolPanel(scroller, toolState, shortWide, comparisonControls, collectionControls, m, focusManager, keyboard, search, keyboardVisible, recipe, selectedTexture, selectedTune, lut, crop, group, searchFocused, context, location, nearby, collection, source, family, master, libraryGuard)
    }
}
