package com.lanlalor.kachik

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Lists the nearby spots. Picking one copies its look ID into the draft and closes the list.
@Composable
fun nearbySpotsDialog(m: AppModel, r: State<Recipe>, nearby: MutableState<List<Spot>>) {
    // An empty list doubles as the closed state, so every path out of the dialog clears the list
    // rather than using a separate flag.
    if (nearby.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { nearby.value = emptyList() },
            title = { Text("Nearby spots", color = paper) },
            text = {
                Column {
                    for (spot in nearby.value) {
                        DialogTextButton({
                            // Reads r at click time, so the copy starts from its current value
                            // rather than the one seen when the list was composed.
                            val rec = r.value
                            m.draft.value = rec.copy(lookID = spot.lookID)
                            nearby.value = emptyList()
                        }) {
                            Text("${spot.name} · ${spot.region}")
                        }
                    }
                }
            },
            confirmButton = {
                DialogTextButton({ nearby.value = emptyList() }) { Text("Dismiss", color = muted) }
            },
        )
    }
}

// Asks before leaving the editor for the recipe library. Leaving resets the draft and the
// draft crop to the saved recipe and crop.
@Composable
fun libraryGuardDialog(m: AppModel, libraryGuard: MutableState<Boolean>) {
    if (libraryGuard.value) {
        AlertDialog(
            onDismissRequest = { libraryGuard.value = false },
            confirmButton = {
                Column {
                    DialogTextButton({
                        libraryGuard.value = false
                        // Both the recipe and the crop are reset, so the library never receives
                        // half-discarded edits.
                        m.draft.value = m.recipe.value
                        m.draftCrop.value = m.crop.value
                        m.screen.value = "recipes"
                    }) { Text("Discard changes", color = paper) }
                    // Only closes the dialog and leaves the draft as it is.
                    DialogTextButton({ libraryGuard.value = false }) { Text("Keep editing", color = muted) }
                }
            },
        )
    }
}
