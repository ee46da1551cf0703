/*
 * Turns each recipe a flow emits into a rendered bitmap and stores it in Compose state that the UI
 * reads. The source bitmap, crop and edge limit stay fixed for each collector, and only the recipe
 * changes between emissions.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Renders each emitted recipe on the render dispatcher and publishes the result.
 * Thumbnail renders wait briefly before starting.
 */
internal class RenderedPhotoCollector(
    private val thumbnail: Boolean,
    private val scope: CoroutineScope,
    private val source: Bitmap,
    private val crop: Crop?,
    private val maxEdge: Int,
    private val rendered: MutableState<Bitmap?>,
) : FlowCollector<Recipe> {
    override suspend fun emit(value: Recipe) {
        if (thumbnail) delay(90L)
        val bmp = withContext(RenderDispatch.dispatcher) {
            PhotoRenderer.render(source, value, crop, maxEdge)
        }
        // This check runs after the render, so a result that finishes after the scope is cancelled
        // is thrown away rather than published.
        scope.ensureActive()
        rendered.value = bmp
    }
}
