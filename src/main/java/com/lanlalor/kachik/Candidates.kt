/*
 * Shows a horizontally scrolling row of candidate cards and keeps the selected card centred, with
 * a helper that shades a scroll edge. Card width follows the font scale, and that width bounds the
 * text measurement and sets the centring offset. Title text is measured once per change of titles,
 * width or style, so every card can take the tallest title's line count. After layout, an effect
 * animates the list so the selected card sits mid-viewport. The edge helper fades its shadow and
 * hairline in with the remaining scroll distance.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp


@Composable
fun Candidates(items: List<Candidate>, selected: String, source: Bitmap?, choose: (String) -> Unit) {
    val density = LocalDensity.current
    // Only enlarges, never shrinks: fontScale 1.3 gives 145.6dp, while 0.85 keeps 112dp.
    val cardWidth = 112.dp * density.fontScale.coerceAtLeast(1f)
    val textMeasurer = rememberTextMeasurer()
    val textWidthPx = with(density) { cardWidth.roundToPx() }
    val baseText = MaterialTheme.typography.bodyLarge
    val titleStyle =
        baseText.copy(
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
    val subtitleStyle =
        MaterialTheme.typography.bodyLarge.copy(
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    // Keys on the titles list rather than the items, so a new item list with the same titles
    // reuses the count; an empty list yields 1.
    val requiredTitleLines =
        remember(items.map { it.title }, textWidthPx, titleStyle, textMeasurer) {
            items.maxOfOrNull { candidate ->
                textMeasurer.measure(
                    text = AnnotatedString(candidate.title),
                    style = titleStyle,
                    constraints = Constraints(maxWidth = textWidthPx),
                ).lineCount
            } ?: 1
        }
    val requiredSubtitleLines =
        remember(items.map { it.subtitle }, textWidthPx, subtitleStyle, textMeasurer) {
            items.maxOfOrNull { candidate ->
                textMeasurer.measure(
                    text = AnnotatedString(candidate.subtitle),
                    style = subtitleStyle,
                    constraints = Constraints(maxWidth = textWidthPx),
                ).lineCount
            } ?: 1
        }
    // An id not in the list gives -1, which becomes 0, so the first card is treated as selected.
    val selectedIndex = items.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    // The initial index applies only on first composition; later changes rely on the effect below.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    LaunchedEffect(selected, items.map { it.id }, cardWidth) {
        // Wait one frame so the viewport is laid out, then center the selected card.
        withFrameNanos { }
        val visibleWidth = listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
        val itemWidth = with(density) { cardWidth.roundToPx() }
        // With a 1080px viewport and a 336px card, the offset is 372, and passing it negated
        // places the card 372px in from the start edge; a viewport narrower than the card clamps
        // to 0.
        val centeredOffset = ((visibleWidth - itemWidth) / 2).coerceAtLeast(0)
        // Skips the scroll for an empty list, where index 0 does not exist.
        if (items.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex, -centeredOffset)
        }
    }
    BoxWithConstraints { candidatesContent(
        cardWidth,
        listState,
        items,
        selected,
        choose,
        source,
        requiredTitleLines
    ) }
}

// Shadow and hairline at a scroll edge, fading in over the first 12dp of remaining scroll.
private fun ContentDrawScope.drawEditorScrollEdge(
    aboveContent: Boolean,
    horizontalScrollState: ScrollState,
) {
    // Above content measures the scroll already done; below measures what remains, forced to 0
    // once forward scrolling is impossible.
    val distanceFromEdge =
        if (aboveContent) {
            horizontalScrollState.value
        } else {
            if (horizontalScrollState.canScrollForward) {
                horizontalScrollState.maxValue - horizontalScrollState.value
            } else {
                0
            }
        }
    // At density 2, 12dp is 24px, so 12px of distance gives fade 0.5 and 24px or more gives full
    // strength.
    val fade = (distanceFromEdge / 12.dp.toPx()).coerceIn(0f, 1f)
    // Also returns when fade is NaN, since NaN > 0 is false.
    if (!(fade > 0f)) return
    val edgeY = if (aboveContent) 0f else size.height
    val innerY = if (aboveContent) size.height else 0f
    drawRect(
        brush =
            Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.22f * fade), Color.Transparent),
                startY = edgeY,
                endY = innerY,
            ),
    )
    drawLine(
        color = paper.copy(alpha = 0.1f * fade),
        start = Offset(0f, edgeY),
        end = Offset(size.width, edgeY),
        strokeWidth = 1.dp.toPx(),
    )
}
