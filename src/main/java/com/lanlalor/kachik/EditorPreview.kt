/*
 * Provides the editor's photo preview, its before and after switch, and the step that opens the
 * naming prompt. editorContentPreview stacks three pointer handlers on a box. The box sizes either
 * the camera feed or the rendered photo to the crop ratio and pins the history controls to its top
 * corner. compareChoices and the press-and-hold gesture both write m.compare, while the preview
 * renders the recipe for whichever key it reads from the compare state. saveSignature only fills
 * the prompt's text and then sets the flag that shows it.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Opens the naming prompt, prefilled with the recipe's name. The default
 * name "My style" is replaced by an empty string so the field shows the
 * prompt instead.
 */
internal fun saveSignature(
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) {
    // The name is read from the recipe at the moment of the call, so later edits to the recipe do
    // not reach the field.
    val suggested = r.value.name
    // For example, a recipe named "My style" opens an empty field, while any other name, a blank
    // one included, is copied unchanged.
    name.value = if (suggested == "My style") "" else suggested
    // The name is set before naming turns true, so the prompt already holds its text when it
    // appears.
    naming.value = true
}

/**
 * The editing preview: the rendered photo sized to the crop ratio, or the
 * live camera feed before a photo is chosen, with the history controls in
 * the top corner.
 */

@Composable
fun editorContentPreview(
    tool: State<String>,
    m: AppModel,
    selectedTune: MutableState<TuneControl>,
    crop: State<Crop>,
    master: State<Bitmap?>,
    r: State<Recipe>,
    compare: State<String>,
    modifier: Modifier = Modifier,
) {
    // All gesture blocks restart whenever the tool or the open tune control changes. A hold puts
    // back the compare choice that was active before it, whether the press is released or
    // cancelled, because the result of tryAwaitRelease is not checked.
    BoxWithConstraints(
        modifier
            .background(ink)
            // In the Adjust tool, dragging across the photo changes the selected tune control and a
            // double tap resets it.
            .pointerInput(tool.value, selectedTune.value, AdjustDrag(tool, m, selectedTune))
            .pointerInput(tool.value, selectedTune.value) {
                // Press and hold shows the original photo until released.
                detectTapGestures(
                    onPress = {
                        val before = m.compare.value
                        m.compare.value = "Original"
                        tryAwaitRelease()
                        m.compare.value = before
                    }
                )
            }
            // The last block sees a touch first and takes it, so in the Adjust tool the double tap
            // wins over the hold above.
            .pointerInput(tool.value, selectedTune.value, AdjustTap(tool, m, selectedTune)),
        contentAlignment = Alignment.Center,
    ) {
        // The largest width that keeps the crop ratio inside the available space.
        val w = minOf(maxWidth, maxHeight * crop.value.ratio)
        // Reading the state once into a local lets the null check below also hold for the
        // RenderedPhoto call.
        val photo = master.value
        // Example: in a 360 by 400dp box with ratio 0.75, w is min(360, 400 × 0.75) = 300dp, and
        // aspectRatio makes the frame 400dp tall. With ratio 1, w is 360dp and the frame is 360dp
        // tall. Both branches use the same size, so switching from feed to photo does not move the
        // layout.
        if (photo == null) {
            // No photo yet: show the live camera feed.
            CameraFeed(
                m.engine,
                crop.value.ratio,
                Modifier
                    .width(w)
                    .aspectRatio(crop.value.ratio),
                true
            )
        } else {
            // RenderedPhoto gets the recipe that compared returns for the current compare key.
            // Unlike the camera feed, the photo is clipped to 18dp corners.
            RenderedPhoto(
                photo,
                r.value.compared(compare.value),
                crop.value,
                Modifier
                    .width(w)
                    .aspectRatio(crop.value.ratio)
                    .clip(RoundedCornerShape(18.dp))
            )
        }
        // Drawn after the photo so it stacks on top of it in the box.
        HistoryControls(
            m,
            Modifier
                .align(Alignment.TopEnd)
                .background(ink.copy(alpha = 0.80f), RoundedCornerShape(16.dp)),
        )
    }
}

/**
 * Before / after / without-year switch, hidden while a colour is being typed.
 * With large fonts the row scrolls instead of sharing its width.
 */

@Composable
fun compareChoices(typingColour: Boolean, fontScale: Float, m: AppModel, compare: State<String>) {
    // While a colour is being typed the whole row is left out, not just disabled.
    if (typingColour) return
    // From a font scale of 1.5 the row scrolls sideways and keeps its own remembered scroll state.
    // Below that scale the three choices share the row's width evenly.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .then(
                if (fontScale >= 1.5f)
                    Modifier.horizontalScroll(rememberScrollState())
                else Modifier
            )
            .height(IntrinsicSize.Min)
            .background(panel, RoundedCornerShape(24.dp)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // These keys are the values stored in m.compare and matched against compare.value. Only
        // the labels are shown, so "Year off" appears as "Without year" through the else branch.
        listOf("Your style", "Year off", "Original").forEach { opt ->
            val label = when (opt) {
                "Original"   -> "Before"
                "Your style" -> "After"
                else         -> "Without year"
            }
            // Weights cannot split the width of a scrolling row, so at large fonts each choice
            // takes its own widest size instead. fillMaxHeight together with the row's
            // IntrinsicSize.Min height gives every choice the height of the tallest one.
            Choice(
                label = label,
                selected = compare.value == opt,
                modifier = (if (fontScale >= 1.5f)
                    Modifier.width(IntrinsicSize.Max) else Modifier.weight(1f))
                    .fillMaxHeight(),
                padding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                // A tap writes the key, not the label, to m.compare. Tapping the choice that is
                // already selected writes the same value again.
                m.compare.value = opt
            }
        }
    }
}
