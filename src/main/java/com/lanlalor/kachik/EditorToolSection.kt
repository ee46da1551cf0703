/*
 * Shows the header strip above the editor's tool panel, and what it shows depends on the current
 * tool. Colour shows two collection tabs, each with its palette count. Character shows a
 * horizontally scrolling row of family tabs. Tapping a new tab writes into the caller's collection
 * or family state, which other composables read, and then scrolls the caller's ScrollState back to
 * the top. That scroll happens because the list under the header has changed.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Tool section of the editor: a row of colour collections or a row of character families,
// chosen by the current tool. Any other tool shows nothing here.
@Composable
internal fun EditorToolSection(
  familyRow: LazyListState,
  familyState: MutableState<String>,
  scope: CoroutineScope,
  scroller: ScrollState,
  toolState: State<String>,
  collectionState: MutableState<String>
) {
  // Delegated reads go through toolState.value during composition, so this section recomposes
  // whenever the tool changes.
  val tool by toolState
  // Assigning to this delegated var writes collectionState.value, which the caller owns, so the
  // new choice reaches every composable that reads that state.
  var selectedCollection by collectionState
  var selectedFamily by familyState
  // There is no else branch, so every other tool leaves this section empty.
  when (tool) {
    "Colour" -> {
      // Each tab's count comes from a fresh scan of Catalogue.palettes on every recomposition of
      // this row.
      Row(
        Modifier
          .fillMaxWidth()
          .background(ink)
          .selectableGroup()
          .semantics { contentDescription = "Colour collections" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
      ) {
        // These labels must equal each palette's collection string exactly, or the tab's count is
        // 0.
        listOf("Places", "Everyday").forEach { collection ->
          EditorNavigationTab(
            label = collection,
            selected = selectedCollection == collection,
            count = Catalogue.palettes.count { it.collection == collection }
          ) {
            // Re-tapping the selected tab changes nothing and keeps the list's scroll position;
            // only a real switch resets it.
            if (selectedCollection != collection) {
              selectedCollection = collection
              // The list below now shows another collection, so it returns to the top.
              // animateScrollTo suspends, so it runs in the caller's scope.
              scope.launch { scroller.animateScrollTo(0) }
            }
          }
        }
      }
    }

    "Character" -> {
      // The caller owns familyRow, so this row's horizontal position survives switching tools and
      // back.
      LazyRow(
        Modifier
          .fillMaxWidth()
          .background(ink)
          .selectableGroup()
          .semantics { contentDescription = "Character families" },
        state = familyRow,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        // Families pass a null count, so their tabs show no number.
        items(listOf("Rangefinder", "Film", "Cinema", "Digital")) { family ->
          EditorNavigationTab(
            label = family,
            selected = selectedFamily == family,
            count = null
          ) {
            // The same guard as in the Colour tabs: tapping the family that is already selected
            // does not reset the panel's scroll position.
            if (selectedFamily != family) {
              // This writes through to familyState, which the caller owns.
              selectedFamily = family
              // The family list below is new, so it scrolls back to the top. The launch uses the
              // caller's scope because animateScrollTo suspends.
              scope.launch { scroller.animateScrollTo(0) }
            }
          }
        }
      }
    }
  }
}
