package com.lanlalor.kachik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Side-by-side layout: the preview keeps its crop aspect ratio and takes at most
// 45% of the width, the details column fills the rest.
@Composable
internal fun BoxWithConstraintsScope.EditorWideLayout(
    crop: State<Crop>,
    preview: @Composable (Modifier) -> Unit,
    previewHidden: MutableState<Boolean>,
    details: @Composable ColumnScope.() -> Unit,
) {
                // The 20dp taken off first is the Row's spacing, so 45% applies only to the width
                // left for content. With maxWidth 820dp, maxHeight 400dp and ratio 1.5, this gives
                // min(360dp, 600dp) = 360dp. In a short, wide box, the height bound wins instead.
                val previewWidth = minOf((maxWidth - 20.dp) * 0.45f,
                    maxHeight * cropOf(crop).ratio)
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top) {
                    // When hidden, neither the preview nor its spacing is laid out, and the
                    // weighted column takes the whole row.
                    if (!isPreviewHidden(previewHidden)) preview(Modifier.width(previewWidth).fillMaxHeight())
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        details()
                    }
                }
}

/**
 * Dismiss handlers only clear their flag, so closing a dialog changes no other state.
 */
internal fun closeEffectsOverview(effectsOverview: MutableState<Boolean>) =
    setEffectsOverview(effectsOverview, false)

internal fun dismissNaming(naming: MutableState<Boolean>) =
    setNaming(naming, false)

@Composable
internal fun NameField(name: MutableState<String>) {
    OutlinedTextField(value = nameOf(name),
        onValueChange = { onNameChange(name, it) },
        label = { Text("Name") },
        singleLine = true)
}

// Names are capped at 30 characters.
internal fun onNameChange(name: MutableState<String>, value: String) =
    setName(name, value.take(30))

@Composable
internal fun SaveNameButton(
    m: AppModel,
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) {
    // Names that are empty or only whitespace keep Save disabled.
    DialogTextButton(onClick = {
        saveNamedRecipe(m, r, name, naming)
    }, enabled = nameOf(name).isNotBlank(), content = {
        Text("Save")
    }
    )
}

internal fun saveNamedRecipe(
    m: AppModel,
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) =
    m.task {
        // The recipe saved is whatever r holds when the task runs. The dialog closes only after
        // saveRecipe returns.
        SaveAndApply(m, r, name, naming)()
    }

@Composable
internal fun CancelNameButton(naming: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        cancelNaming(naming)
    }, content = {
        Text("Cancel")
    }
    )
}

internal fun cancelNaming(naming: MutableState<Boolean>) =
    setNaming(naming, false)

internal fun dismissLibraryGuard(libraryGuard: MutableState<Boolean>) =
    setLibraryGuard(libraryGuard, false)

@Composable
internal fun ContinueToLibraryButton(m: AppModel, libraryGuard: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        continueToLibrary(m, libraryGuard)
    }, content = {
        Text("Continue")
    }
    )
}

// Closes the library guard and applies the "recipes" target.
internal fun continueToLibrary(m: AppModel, libraryGuard: MutableState<Boolean>) {
                        // The guard is cleared before apply runs.
                        setLibraryGuard(libraryGuard, false)
                        m.apply("recipes")
}
