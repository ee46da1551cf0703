/*
 * Click handler that stores its title as the selected texture.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.MutableState

internal class SelectTexture(
    private val title: String,
    private val textureState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        textureState.value = title
    }
}
