/*
 * A no-argument callback that renames the current layout through copy, leaving its other fields
 * unchanged.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

private class SetTitleAction(
    private val title: String,
    private val layoutState: MutableState<ShareLayout>
) : () -> Unit {
    override fun invoke() {
        layoutState.value = layoutState.value.copy(name = title)
    }
}
