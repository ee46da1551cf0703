/*
 * A no-argument callback that makes the given layout current and copies its words into the
 * separate words state.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

private class ApplyLayoutAction(
    private val layout: ShareLayout,
    private val layoutState: MutableState<ShareLayout>,
    private val wordsState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        layoutState.value = layout
        wordsState.value = layout.words
    }
}
