package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.ClosedFloatingPointRange

sealed interface ScreenMode {
    data object Main : ScreenMode
    data class PostProcess(val engine: PostProcessEngine) : ScreenMode
    data object HslMenu : ScreenMode
    data object HslChannel : ScreenMode
    data object CropMenu : ScreenMode
    data object RotateMenu : ScreenMode
}

internal data class EditState(
    val photo: Bitmap?,
    val preview: Bitmap?,
    val grainPreview: Bitmap?,
    val adjust: UserAdjust,
    val armed: ToolKind?,
    val tool: ToolSet?,
    val showOriginal: Boolean,
    val history: UserEditHistory?,
    val renderGeneration: Int
)

/**
 * Main has no overlay, so it maps to null; every other home mode maps to the matching screen mode.
 */
internal fun HomeScreenMode.adjustOverlay(): ScreenMode? = when (this) {
    HomeScreenMode.HslMenu -> ScreenMode.HslMenu
    HomeScreenMode.HslChannel -> ScreenMode.HslChannel
    HomeScreenMode.CropMenu -> ScreenMode.CropMenu
    HomeScreenMode.RotateMenu -> ScreenMode.RotateMenu
    HomeScreenMode.Main -> null
}

@Composable
fun Adjustment(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    percent: Boolean = true,
    neutral: Float = 1f,
    signed: Boolean = false,
    onValue: (Float) -> Unit
) {
    val view = LocalView.current
    val context = LocalContext.current
    val editor = LocalEditModel.current
    // The tap detector below restarts only when label or neutral change, so it reads the latest
    // callback through this state instead of keeping the first one.
    val latestOnValue = rememberUpdatedState(onValue)
    val bucket = remember { mutableIntStateOf(-1) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                fontSize = 16.sp,
                lineHeight = 23.sp
            )
            Text(
                when {
                    signed -> {
                        // Clamped to at least 0.001 so a neutral equal to the range end cannot
                        // divide by zero. With range 0..2 and neutral 1, a value of 1.5 shows
                        // "+50"; only the part above neutral sets the scale.
                        val denominator = (range.endInclusive - neutral).coerceAtLeast(0.001f)
                        "%+d".format(((value - neutral) / denominator * 100f).toInt())
                    }
                    percent -> "${(value * 100).toInt()}%"
                    else -> "%.2f".format(value)
                },
                color = acid,
                fontSize = 15.sp
            )
        }
        Slider(
            value = value.coerceIn(range),
            onValueChange = { adjustmentValueChanged(editor, onValue, context, view, bucket, it) },
            // A tap on the slider resets it to the neutral value
            modifier = Modifier.pointerInput(label, neutral) {
                detectTapGestures { latestOnValue.value(neutral) }
            }.semantics(mergeDescendants = false) {
                adjustmentSemantics(label, neutral, latestOnValue, this)
            },
            valueRange = range,
            onValueChangeFinished = { adjustmentReset(editor) }
        )
    }
}
