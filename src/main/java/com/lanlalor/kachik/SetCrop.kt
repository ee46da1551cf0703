/*
 * Click handler that stores a copy of the current crop in the model's draft crop, with its value
 * as the first field.
 */
package com.lanlalor.kachik

import androidx.compose.runtime.State

internal class SetCrop(
    private val model: AppModel,
    private val value: Float,
    private val cropState: State<Crop>,
) : () -> Unit {
    override fun invoke() {
        model.draftCrop.value = cropState.value.copy(value)
    }
}
