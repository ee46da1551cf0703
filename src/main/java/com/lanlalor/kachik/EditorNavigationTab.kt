/*
 * Builds the editor's tab headers and the shaded strips at the edges of a scrolling area.
 * EditorNavigationTab draws one selectable tab: its label, an optional dot for changes, an
 * optional count badge and an underline that is coloured only when selected. Its parts merge into
 * a single accessibility node. EditorScrollEdge reads a ScrollState while drawing and shades its
 * strip only while content is hidden past that edge. The ColumnScope overload at the end lets a
 * caller inside a Column pass the side as `top`.
 */
package com.lanlalor.kachik

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope

/**
 * Takes the tab's label, whether it is the active tab, an optional palette count and a change
 * flag. onClick goes straight to selectable, so the caller decides what selecting the tab does.
 */
@Composable
fun EditorNavigationTab(
    label: String,
    selected: Boolean,
    count: Int? = null,
    changed: Boolean = false,
    onClick: () -> Unit
) {
    // The 48dp by 64dp minimum keeps a short label tappable. Because selectable comes before
    // padding in the chain, the padded area is part of the click target as well.
    Column(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 64.dp)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab
            )
            .semantics(mergeDescendants = true) {
                // Only a tab with a count gets a spoken description naming the number as palettes;
                // without one, the merged child texts are what gets read.
                count?.let { contentDescription = "$label, $count palettes" }
            }
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A selected tab shows its label in acid at semibold weight; the others use paper at
            // normal weight.
            Text(
                label,
                color = if (selected) acid else paper,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 21.sp
            )
            // The change dot stays acid whether or not the tab is selected.
            if (changed) Text("•", color = acid)
            // Only a null count hides the badge, so a count of 0 still shows "0". The badge text
            // is acid on the selected tab and muted on the others.
            count?.let {
                Text(
                    "$it",
                    modifier = Modifier
                        .background(panel, RoundedCornerShape(6.dp))
                        .padding(horizontal = 5.dp),
                    color = if (selected) acid else muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
        // The underline always takes its 2dp, transparent when unselected, so selecting a tab
        // never changes its height.
        Spacer(
            Modifier
                .width(24.dp)
                .height(2.dp)
                .background(
                    if (selected) acid else Color.Transparent,
                    RoundedCornerShape(1.dp)
                )
        )
    }
}

/**
 * An 8dp ink strip that shades the edge of scrolled content only while more content lies past that
 * edge.
 */
@Composable
private fun EditorScrollEdge(scroll: ScrollState, aboveContent: Boolean) {
    // drawWithContent never calls drawContent, so the strip shows the ink background plus whatever
    // rect this block draws over it.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .background(ink)
            .drawWithContent {
                // Each side tests a different end of the scroll: the top strip checks whether
                // anything has scrolled past zero, the bottom strip whether scroll remains.
                if (aboveContent) {
                    // At the top of the scroll there is nothing hidden above, so only the ink
                    // background shows.
                    if (scroll.value <= 0) {
                        drawRect(
                            Color.Transparent,
                            size = Size(size.width, size.height)
                        )
                        return@drawWithContent
                    }
                } else if (scroll.value >= scroll.maxValue - 1) {
                    // The bottom test allows a one-pixel margin: with maxValue 500, a value of 499
                    // already counts as the end. When nothing scrolls, maxValue is 0 and value 0
                    // passes both this test and the top one, so neither strip is shaded.
                    drawRect(
                        Color.Transparent,
                        size = Size(size.width, size.height)
                    )
                    return@drawWithContent
                }
                // Opaque ink sits on the outer edge of the strip and fades toward the content
                // side. Above the content that runs top to bottom, below it bottom to top.
                val start = if (aboveContent) {
                    // Only the y of these offsets reaches the gradient; x always stays 0.
                    Offset.Zero
                } else {
                    Offset(0f, size.height)
                }
                val end = if (aboveContent) {
                    Offset(0f, size.height)
                } else {
                    Offset.Zero
                }
                // verticalGradient gets the two colours with startY and endY, and the rect covers
                // the whole strip, so the fade spans the full 8dp height.
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            ink.copy(alpha = .86f),
                            Color.Transparent
                        ),
                        start.y,
                        end.y
                    ),
                    size = Size(size.width, size.height)
                )
            }
    )
}

// The details column names the edge's side `top`.
@Composable internal fun ColumnScope.EditorScrollEdge(scroll: ScrollState, top: Boolean) = EditorScrollEdge(scroll, aboveContent = top)
