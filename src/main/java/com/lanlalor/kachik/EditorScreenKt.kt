package com.lanlalor.kachik

import android.content.Context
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
private fun selectGroup(
    label: String,
    m: AppModel,
    lastTools: Map<String, String>,
    groupDelegate: MutableState<String>,
) {
    setGroup(groupDelegate, label)
    // getValue throws if the label has no entry, so every group label needs a remembered tool
    // before it can be selected.
    m.tool.value = lastTools.getValue(label)
}

/**
 * The group is left unchanged, so leaving Recipes falls back to that group's tool list.
 */
private fun setRecipesTool(
    m: AppModel,
) { m.tool.value = "Recipes" }

/** Shows the effects overview. */
private fun showEffectsOverview(
    effectsOverviewDelegate: MutableState<Boolean>,
) { setEffectsOverviewVisible(effectsOverviewDelegate, true) }

/**
 * While "Recipes" is the current tool, the row shows only that chip and ignores the group.
 * Otherwise an unknown group makes getValue throw.
 */
private fun LazyListScope.addToolItems(
    toolDelegate: State<String>,
    groupDelegate: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    m: AppModel,
    rDelegate: State<Int>,
    cropDelegate: State<*>,
) {
    // Receiver: LazyListScope for this row.
    val tools = if (toolOf(toolDelegate) == "Recipes") listOf("Recipes") else EditorDefaults.groups.getValue(groupOf(groupDelegate))
    // Tool names double as item keys, so names within one group must be unique, because duplicate
    // keys make the lazy list throw.
    items(tools, key = { it }) { tool -> // Renders one tool row button.
        FilterChip(selected = toolOf(toolDelegate) == tool, onClick = { m.tool.value = tool; cancelEditorToolInputs(focusManager, keyboard, m, rDelegate, cropDelegate) }, label = { Text(tool) })
    }
}

/**
 * Saved panel state is keyed only by tool name, so two tools with the same name would share it.
 */
@Composable
private fun BoxScope.toolContentsBox(
    toolContents: SaveableStateHolder,
    toolDelegate: State<String>,
    scroller: ScrollState,
    shortWide: Boolean,
    comparisonControls: @Composable () -> Unit,
    collectionControls: @Composable () -> Unit,
    m: AppModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchDelegate: MutableState<String>,
    keyboardVisibleDelegate: State<Boolean>,
    rDelegate: State<Int>,
    selectedTextureDelegate: MutableState<String?>,
    selectedTuneDelegate: MutableState<String>,
    lut: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    cropDelegate: State<*>,
    groupDelegate: MutableState<String>,
    searchFocusedDelegate: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    nearbyDelegate: MutableState<Boolean>,
    collectionDelegate: MutableState<Boolean>,
    sourceDelegate: State<String>,
    familyDelegate: MutableState<String>,
    masterDelegate: State<MasterScreen?>,
    libraryGuardDelegate: MutableState<Boolean>,
) {
    // Receiver: BoxScope of the scroll viewport; tool state is saved per tool name.
    toolContents.SaveableStateProvider(toolOf(toolDelegate)) {
        toolPanelContent(scroller, toolDelegate, shortWide, comparisonControls, collectionControls, m, focusManager, keyboard, searchDelegate, keyboardVisibleDelegate, rDelegate, selectedTextureDelegate, selectedTuneDelegate, lut, cropDelegate, groupDelegate, searchFocusedDelegate, context, location, nearbyDelegate, collectionDelegate, sourceDelegate, familyDelegate, masterDelegate, libraryGuardDelegate)
    }
}
