/*
 * Draws one labelled slider for an editing value, with a pill on the right that shows the value as
 * a percentage, as a two-decimal number or as a signed offset from neutral. Each drag step tells
 * the optional edit model an adjustment is underway, passes the new value to onValue and may fire
 * a haptic tick. The end of a drag tells the model the adjustment finished. A tap on the track or
 * an accessibility action sets the value back to neutral through the newest onValue.
 */
package com.lanlalor.kachik

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.sp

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
    // This is null when no edit model is provided, and then the begin and end calls below are
    // skipped.
    val editor = LocalEditModel.current

    // The slider's haptic "clicks": one tick each time the value crosses a
    // twentieth of a unit. Starts at the current value so opening the panel
    // does not itself tick.
    val context = LocalContext.current
    val view = LocalView.current
    var bucket by remember { mutableIntStateOf((value * 20).toInt()) }

    // This gives the tap detector and the accessibility action the current callback without
    // restarting them when the caller passes a new lambda.
    val latestOnValue = rememberUpdatedState(onValue)

    Column(Modifier.padding(horizontal = 18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the label take all the width left over, so the readout pill stays at
            // the right edge.
            Text(
                label,
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                fontSize = 16.sp,
                lineHeight = 23.sp
            )
            val shown = if (percent) {
                // Locale.US keeps the decimal point whatever the device locale is, so 0.853 shows
                // as 85%.
                String.format(Locale.US, "%.0f%%", value * 100f)
            } else {
                String.format(Locale.US, "%.2f", value)
            }
            val readout = if (signed) {
                // The offset is scaled to the distance from neutral to the top of the range, so
                // with neutral 1, top 2 and value 1.5 the pill shows +50. The floor of 0.001
                // avoids dividing by zero when neutral sits at the top.
                val denominator = (range.endInclusive - neutral).coerceAtLeast(0.001f)
                "%+d".format(((value - neutral) / denominator * 100f).toInt())
            } else shown
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            ) {
                Text(
                    readout,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Slider(
            value = value,
            onValueChange = { v ->
                editor?.beginAdjustment()
                onValue(v)
                val b = (v * 20).toInt()
                // Only ticks when the shared haptic preference is on, read live.
                if (b != bucket &&
                    context.getSharedPreferences("kachik", android.content.Context.MODE_PRIVATE)
                        .getBoolean("haptics", true)
                ) {
                    bucket = b
                    @Suppress("DEPRECATION")
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            },
            onValueChangeFinished = {
                editor?.endAdjustment()
            },
            valueRange = range,
            // A tap on the slider resets it to the neutral value
            modifier = Modifier.pointerInput(label, neutral) {
                // The detector is keyed on label and neutral, so it restarts only when those
                // change. A tap sets neutral without the begin and end calls that a drag makes.
                detectTapGestures { latestOnValue.value(neutral) }
            }.semantics(mergeDescendants = false) {
                contentDescription = label
                customActions = listOf(
                    // The reset action reads the newest callback rather than the one captured
                    // when the semantics were built.
                    CustomAccessibilityAction("Reset $label") {
                        latestOnValue.value(neutral)
                        // Returning true reports the action as handled.
                        true
                    },
                )
            },
        )
    }
}
