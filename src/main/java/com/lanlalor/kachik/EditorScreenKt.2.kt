package com.lanlalor.kachik

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Handlers and item content used by the editor screen's controls.

internal fun onTuneChanged(m: AppModel, selectedTune: MutableState<TuneControl>, r: State<Recipe>, it: Float) {
    m.draft.value = selectedTuneValue(selectedTune).set(recipeValue(r), it)
}

internal fun onPickLut(lut: ManagedActivityResultLauncher<Array<String>, *>) {
    lut.launch(arrayOf("*/*"))
}

internal fun onResetDraft(m: AppModel, r: State<Recipe>) {
    // Stores the result of copy() rather than the instance held by r.
    m.draft.value = recipeValue(r).copy()
}

// Aspect-ratio choices for the crop row.
internal fun LazyListScope.ratioItems(m: AppModel, crop: State<Crop>) {
    // Each value is width over height, e.g. 3:4 gives 3 / 4 = 0.75 and 9:16 gives 9 / 16 = 0.5625.
    val ratios = listOf("3:4" to 0.75f, "4:5" to 0.8f, "9:16" to 0.5625f, "1:1" to 1f)
    items(ratios) { (label, r) ->
        Card(
            onClick = { m.draftCrop.value = cropValue(crop).copy(aspect = r) }
        ) { Text(label, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.SemiBold) }
    }
}

internal fun onRotateCrop(m: AppModel, crop: State<Crop>) {
    // Rotation steps by a quarter turn and wraps, so 270 becomes (270 + 90) % 360 = 0.
    m.draftCrop.value = cropValue(crop).copy(rotation = (cropValue(crop).rotation + 90) % 360)
}

internal fun onResetCrop(m: AppModel) {
    // A default Crop() drops both the chosen aspect and the rotation.
    m.draftCrop.value = Crop()
}

private fun recipesValue(recipes: State<List<Recipe>>): List<Recipe> = recipes.value

internal fun onPickStyle(m: AppModel, s: Recipe) {
    m.compare.value = "Your style"
    m.draft.value = s
}

// Name and summary of a saved style.
@Composable
internal fun StyleHeader(s: Recipe) {
    Column(Modifier.padding(16.dp)) {
        Text(s.name, fontWeight = FontWeight.Bold)
        Text(s.summary(), color = muted)
    }
}

/**
 * Opens the guard unconditionally, without the unchanged-draft check that onOpenLibrary makes.
 */
internal fun onOpenLibraryGuard(libraryGuard: MutableState<Boolean>) {
    setLibraryGuard(libraryGuard, true)
}

internal fun onResetPanel(m: AppModel, group: MutableState<String>) {
    m.resetPanel(groupValue(group))
}

internal fun onSaveSignature(r: State<Recipe>, name: MutableState<String>, naming: MutableState<Boolean>) {
    saveSignature(r, name, naming)
}

internal fun onApply(m: AppModel) {
    m.apply()
}

internal fun onCancelEditor(m: AppModel) {
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibrary(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    // Leaves without asking only when both the draft recipe and the draft crop equal the applied
    // values; any difference in either opens the guard instead.
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

internal fun onTogglePreview(previewHidden: MutableState<Boolean>) {
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

internal fun onOpenSettings(m: AppModel) {
    m.settings("editor")
}

internal fun onCancelEditorAlt(m: AppModel) {
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibraryAlt(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

internal fun onTogglePreviewAlt(previewHidden: MutableState<Boolean>) {
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

internal fun onOpenSettingsAlt(m: AppModel) {
    m.settings("editor")
}
