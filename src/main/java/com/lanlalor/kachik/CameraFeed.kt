package com.lanlalor.kachik

import android.view.TextureView
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The live view: a TextureView the engine draws into, cropped to [ratio] (width/height).
 * [rounded] gives it the corners of the photos shown in its place.
 */
@Composable
internal fun CameraFeed(engine: CameraEngine, ratio: Float, modifier: Modifier = Modifier, rounded: Boolean = false) {
    SideEffect { engine.ratio = ratio }
    AndroidView({ TextureView(it).also(engine::attach) }, if (rounded) modifier.clip(RoundedCornerShape(18.dp)) else modifier)
}
