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
private fun BoxWithConstraintsScope.EditorContentLambda237Lambda236Lambda234(
    crop: State<Crop>,
    preview: @Composable (Modifier) -> Unit,
    previewHidden: MutableState<Boolean>,
    details: @Composable ColumnScope.() -> Unit,
) {
                // The 20dp taken off first is the Row's spacing, so 45% applies only to the width
                // left for content. With maxWidth 820dp, maxHeight 400dp and ratio 1.5, this gives
                // min(360dp, 600dp) = 360dp. In a short, wide box, the height bound wins instead.
                val previewWidth = minOf((maxWidth - 20.dp) * 0.45f,
                    maxHeight * editorContentLambda3(crop).ratio)
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top) {
                    // When hidden, neither the preview nor its spacing is laid out, and the
                    // weighted column takes the whole row.
                    if (!editorContentLambda12(previewHidden)) preview(Modifier.width(previewWidth).fillMaxHeight())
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
private fun EditorContentLambda239Lambda238(effectsOverview: MutableState<Boolean>) =
    editorContentLambda19(effectsOverview, false)

private fun EditorContentLambda241Lambda240(naming: MutableState<Boolean>) =
    editorContentLambda16(naming, false)

@Composable
private fun EditorContentLambda247(name: MutableState<String>) {
    OutlinedTextField(value = editorContentLambda8(name),
        onValueChange = { EditorContentLambda247Lambda246Lambda245(name, it) },
        label = { Text("Name") },
        singleLine = true)
}

// Names are capped at 30 characters.
private fun EditorContentLambda247Lambda246Lambda245(name: MutableState<String>, it: String) =
    editorContentLambda9(name, it.take(30))

@Composable
private fun EditorContentLambda244(
    m: AppModel,
    r: State<*>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) {
    // Names that are empty or only whitespace keep Save disabled.
    DialogTextButton(onClick = {
        EditorContentLambda244Lambda243Lambda242(m, r, name, naming)
    }, enabled = editorContentLambda8(name).isNotBlank(), text = {
        Text("Save")
    }
    )
}

private fun EditorContentLambda244Lambda243Lambda242(
    m: AppModel,
    r: State<*>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) =
    m.task {
        // The recipe saved is whatever r holds when the task runs. The dialog closes only after
        // saveRecipe returns.
        m.saveRecipe(editorContentLambda8(name), r.value)
        editorContentLambda16(naming, false)
    }

@Composable
private fun EditorContentLambda250(naming: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        EditorContentLambda250Lambda249Lambda248(naming)
    }, text = {
        Text("Cancel")
    }
    )
}

private fun EditorContentLambda250Lambda249Lambda248(naming: MutableState<Boolean>) =
    editorContentLambda16(naming, false)

private fun EditorContentLambda252Lambda251(libraryGuard: MutableState<Boolean>) =
    editorContentLambda22(libraryGuard, false)

@Composable
private fun EditorContentLambda255(m: AppModel, libraryGuard: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        EditorContentLambda255Lambda254Lambda253(m, libraryGuard)
    }, text = {
        Text("Continue")
    }
    )
}

// Closes the library guard and applies the "recipes" target.
private fun EditorContentLambda255Lambda254Lambda253(m: AppModel, libraryGuard: MutableState<Boolean>) {
                        // The guard is cleared before apply runs.
                        editorContentLambda22(libraryGuard, false)
                        m.apply("recipes")
}
