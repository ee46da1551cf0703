/*
 * Wraps caller content in a single Box that test tools can find by tag, clips it to its bounds,
 * renders it offscreen and fills it with a background colour.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

@Composable
fun ScrollViewport(
    modifier: Modifier = Modifier,
    color: Color = ink,
    tag: String = "scroll_content_viewport",
    content: @Composable BoxScope.() -> Unit,
) {
    // propagateMinConstraints passes the viewport's minimum size to each child, so the content is
    // at least as large as that minimum.
    Box(
        modifier = modifier
            .semantics { testTagsAsResourceId = true }
            .testTag(tag)
            .graphicsLayer {
                clip = true
                // Offscreen compositing draws the content and the background applied after this
                // layer into a separate buffer first, so any blending inside stays within this
                // layer.
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .background(color),
        propagateMinConstraints = true,
        content = content,
    )
}
