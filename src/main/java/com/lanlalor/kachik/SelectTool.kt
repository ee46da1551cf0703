/*
 * Click handler that makes its tool the model's current tool.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SelectTool(
    private val tool: String,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val model: AppModel,
    private val toolState: State<String>,
) : () -> Unit {
    override fun invoke() {
        // Focus is cleared and the keyboard, if there is one, is hidden only when the tool
        // changes. The model is written in either case.
        if (tool != toolState.value) {
            focusManager.clearFocus()
            keyboard?.hide()
        }
        model.tool.value = tool
    }
}
