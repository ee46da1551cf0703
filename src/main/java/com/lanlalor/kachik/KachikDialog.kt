/*
 * Builds a modal dialog whose body scrolls when its content is taller than the space left by
 * system bars and the keyboard. KachikDialog stacks an optional title, optional text, then the
 * confirm button above an optional dismiss button, all in one scrolling column, so the buttons
 * scroll with the content. DialogTextButton gives each action full width and at least 48dp height.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun KachikDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
) {
    // With decorFitsSystemWindows false the window is not inset for bars or keyboard, so the inset
    // padding on the next layout does that work.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(decorFitsSystemWindows = false)) {
        // Keep the dialog clear of system bars and the keyboard; its height is capped to what remains.
        BoxWithConstraints(Modifier.fillMaxWidth().safeDrawingPadding().imePadding()) {
            // heightIn takes the maxHeight measured after inset padding, so a tall body makes the
            // surface scroll instead of overflowing. Width is at most 560dp and full width below
            // that.
            Surface(
                shape = RoundedCornerShape(28.dp), color = panel, contentColor = paper,
                tonalElevation = 0.dp, shadowElevation = 0.dp,
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().heightIn(max = maxHeight),
            ) {
                ScrollViewport(Modifier, panel) {
                    // Padding comes after verticalScroll, so the 24dp margin scrolls with the
                    // content.
                    Column(
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                            .semantics { contentDescription = "Dialog content" }.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start,
                    ) {
                        // A null title adds no child, and spacedBy only spaces children that
                        // exist, so no gap is left. The heading semantics mark the title for
                        // screen readers.
                        if (title != null) ProvideTextStyle(MaterialTheme.typography.headlineSmall) {
                        Box(Modifier.semantics { heading() }, contentAlignment = Alignment.TopStart) { title() }}
                        if (text != null) ProvideTextStyle(MaterialTheme.typography.bodyLarge) { text() }
                        // Buttons are stacked and end-aligned, with confirm above dismiss.
                        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
                            confirmButton()
                            dismissButton?.invoke()
                        }
                    }
                }
            }
        }
    }
}

/**
 * fillMaxWidth and the 48dp minimum height are chained after the caller's modifier.
 */
@Composable fun DialogTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
    TextButton(onClick = onClick, modifier = modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled, content = content)
