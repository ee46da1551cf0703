/*
 * Double taps reset the selected tune control in the draft recipe, but only while the tool reads
 * "Adjust".
 */
package com.lanlalor.kachik

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AdjustTap(
    private val toolState: State<String>,
    private val model: AppModel,
    private val tuneState: MutableState<TuneControl>,
) : PointerInputEventHandler {
    /**
     * The tool is read once, when this gesture loop starts. For any other tool it returns without
     * listening, and single taps are never handled.
     */
    override suspend fun PointerInputScope.invoke() {
        // Double tap resets the selected control to its neutral value.
        if (toolState.value == "Adjust") detectTapGestures(
            onDoubleTap = { model.draft.value = tuneState.value.set(model.draft.value, tuneState.value.neutral) },
        )
    }
}
