/*
 * Turns horizontal drags into changes of the selected tune control's value in the model's draft
 * recipe, but only while the tool reads "Adjust". Each drag is bracketed by the model's begin and
 * end adjustment calls.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AdjustDrag(
    private val toolState: State<String>,
    private val model: AppModel,
    private val tuneState: MutableState<TuneControl>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tool is checked once, when the gesture loop starts; for any other tool nothing is
        // listened for. A cancelled drag also ends the adjustment, so begin and end stay paired.
        if (toolState.value == "Adjust") detectHorizontalDragGestures(
            onDragStart = { model.beginAdjustment() },
            onDragEnd = { model.endAdjustment() },
            onDragCancel = { model.endAdjustment() },
        ) { change, amount ->
            change.consume()
            val control = tuneState.value
            // For example, a range of 0 to 2 gives a span of 2, so a 250-pixel drag on a
            // 1000-pixel-wide area adds 0.5.
            val span = control.range.endInclusive - control.range.start
            // A drag across the full width moves the value through the whole range.
            model.draft.value = control.set(model.draft.value, control.value(model.draft.value) + amount / size.width * span)
        }
    }
}
