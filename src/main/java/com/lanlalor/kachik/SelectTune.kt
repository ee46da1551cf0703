/*
 * Click handler that stores its control as the selected tune control.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

internal class SelectTune(
    private val control: TuneControl,
    private val tuneState: MutableState<TuneControl>,
) : () -> Unit {
    override fun invoke() {
        tuneState.value = control
    }
}
