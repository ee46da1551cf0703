package com.lanlalor.kachik

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

// The details panel: tabs, controls, and anchored actions. The viewport fills
// the leftover space above the actions.
@Composable
private fun ColumnScope.EditorDetails(
    shortWide: Boolean, comparisonControls: @Composable () -> Unit,
    categoryRow: LazyListState, tool: State<String>, group: MutableState<String>,
    recipe: State<String>, crop: State<String>, focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    m: AppModel,
    libraryControls: @Composable () -> Unit,
    scroller: ScrollState,
    typingColour: Boolean,
    lastTools: Map<String, List<String>>,
    effectsOverview: MutableState<Boolean>,
    toolContents: SaveableStateHolder,
    editorSearch: MutableState<String>,
    showKeyboard: State<Boolean>,
    selectedTexture: MutableState<String>,
    selectedTune: MutableState<String>,
    lut: ManagedActivityResultLauncher<Array<String>, Uri?>,
    searchFocused: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<String, Boolean>,
    nearby: MutableState<Boolean>,
    collection: MutableState<String>,
    source: State<String>,
    family: MutableState<String>,
    master: State<Boolean>,
    libraryTransitionGuard: MutableState<Boolean>,
    recipeName: MutableState<String>,
    showRecipeSheet: MutableState<Boolean>
) {
        // In the short wide layout the comparison controls are not drawn here.
        if (!shortWide) comparisonControls()
        // One row: the group tabs scroll, the effects and reset actions stay at the right.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the tabs only the width left after the effects and reset actions,
            // so those actions are never pushed off screen.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // A group tab shows as selected only while Recipes is not open, so a group tab and
                // the Recipes tab are never selected together. The activity mark lights when any
                // tool in the group is active for the current recipe and crop.
                for ((g, tools) in EditorDefaults.groups) EditorNavigationTab(g, group.value == g && tool.value != "Recipes", null, tools.any { EditorDefaults.active(recipe.value, it, crop.value) }) { selectGroup(g, m, lastTools, group) }
                EditorNavigationTab("Recipes", tool.value == "Recipes", null, false) { openRecipes(m) }
            }
            // Each tap flips the overview between shown and hidden.
            IconAction(Icons.Outlined.Tune, "Applied effects") { effectsOverview.value = !effectsOverview.value }
            ResetMenu(m)
        }
        // The categories sit in one scroll row, so a long list scrolls instead
        // of wrapping into a growing block.
        LazyRow(
            modifier = Modifier.fillMaxWidth().background(ink).selectableGroup(),
            state = categoryRow,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The categories are added as items of this row's lazy scope, which is passed in as
            // the last argument.
            categoryTabs(tool, group, focusManager, keyboard, m, recipe, crop, this)
        }

        // Collection controls, hidden in the short wide layout.
        if (!shortWide) libraryControls()

        // The details viewport takes the leftover height, with scroll edges above
        // and below it. It is keyed by the tool so each tool gets its own viewport.
        EditorScrollEdge(scroller, top = true)
        // Keying on the tool throws away this subtree's composition when the tool changes. The
        // scroller comes from outside the key, so its position is shared across tools rather than
        // reset here.
        key(tool.value) {
            ScrollViewport(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                resetKey = "editor_details_viewport",
            ) {
            editorViewport(
                toolContents, tool.value, scroller, shortWide, comparisonControls, libraryControls, m,
                focusManager, keyboard, editorSearch, showKeyboard, recipe,
                selectedTexture, selectedTune, lut, crop, group,
                searchFocused, context, location, nearby, collection, source, family,
                master, libraryTransitionGuard
            )
            }
        }
        // This edge reads the same scroller as the top edge.
        EditorScrollEdge(scroller, top = false)

        // Recipe and Done actions, hidden while typing a colour.
        if (!typingColour) Column(Modifier.fillMaxWidth().background(ink)) {
            // Both actions take weight 1f, so they split the row's width equally.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Action("Save my recipe", modifier = Modifier.weight(1f)) { saveRecipe(showRecipeSheet, recipeName, recipe.value) }
                Action("Done", primary = true, modifier = Modifier.weight(1f)) { closeEditor(m) }
            }
        }
}
