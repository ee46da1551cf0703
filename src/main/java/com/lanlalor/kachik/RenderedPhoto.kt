package com.lanlalor.kachik

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.conflate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.aspectRatio

@Composable
internal fun BoxWithConstraintsScope.candidatesContent(
    cardWidth: Dp, listState: LazyListState, candidates: List<Candidate>, selected: String,
    choose: (String) -> Unit, source: Bitmap?, titleLines: Int,
) {
    // With maxWidth 360dp and cardWidth 280dp, each side gets 40dp; a card wider than the box gets
    // 0dp, because negative padding is rejected.
    LazyRow(
        state = listState,
        // pads each side by half the leftover width so a single card sits centred
        contentPadding = PaddingValues(horizontal = ((maxWidth - cardWidth) / 2).coerceAtLeast(0.dp)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        flingBehavior = rememberSnapFlingBehavior(listState),
    ) {
        items(
            items = candidates,
            key = { c -> c.id },
        ) { c ->
            candidateItemContent(candidates, c, cardWidth, selected, choose, titleLines, source)
        }
    }
}

/**
 * One card of the row: the candidate's recipe rendered small on the source photo, when there is
 * one, above its title and subtitle. The selected card is outlined in acid; a tap chooses it.
 */
@Composable
private fun candidateItemContent(
    candidates: List<Candidate>, c: Candidate, cardWidth: Dp, selected: String,
    choose: (String) -> Unit, titleLines: Int, source: Bitmap?,
) {
    Surface(
        onClick = { choose(c.id) },
        modifier = Modifier.width(cardWidth),
        shape = RoundedCornerShape(14.dp),
        color = panel,
        border = BorderStroke(2.dp, if (c.id == selected) acid else line),
    ) {
        Column {
            if (source != null) RenderedPhoto(
                source, c.recipe, null,
                Modifier.fillMaxWidth().aspectRatio(source.width.toFloat() / source.height),
                maxEdge = 320, thumbnail = true,
            )
            Column(Modifier.padding(10.dp)) {
                Text(c.title, fontWeight = FontWeight.SemiBold, minLines = titleLines, maxLines = titleLines)
                Text(c.subtitle, style = MaterialTheme.typography.bodySmall, color = muted)
            }
        }
    }
}

/**
 * Renders [source] with [r] and [crop] and shows it, or a spinner until a bitmap is ready.
 * [maxEdge] is handed to the renderer as the size cap. [conflate] drops stale intermediate
 * recipe values so only the newest recipe gets rendered.
 */
@Composable
fun RenderedPhoto(
    source: Bitmap, r: Recipe, crop: Crop?, modifier: Modifier = Modifier,
    maxEdge: Int = 900, thumbnail: Boolean = false,
) {
    // Not keyed, so after a source or crop change the old bitmap stays shown until the new render
    // finishes.
    val rendered = remember { mutableStateOf<Bitmap?>(null) }
    var bmp by rendered
    // The running effect reads the recipe through this holder, so a new recipe reaches the
    // existing collector without restarting it.
    val recipeState = rememberUpdatedState(r)
    // keyed on the source/crop/cap (NOT the recipe): ONE collector that renders the latest recipe.
    LaunchedEffect(source, crop, maxEdge) {
        // Emits the current recipe once, then again whenever it changes; while a render runs,
        // conflate keeps only the latest pending value.
        snapshotFlow { recipeState.value }
            .conflate()
            .collect { recipe ->
                try {
                    RenderedPhotoCollector(thumbnail, this, source, crop, maxEdge, rendered).emit(recipe)
                } catch (_: Throwable) {
                    // leave the previous (or null → spinner) bitmap up on failure.
                }
            }
    }
    // A local copy lets the null check smart-cast the delegated property.
    val shot = bmp
    if (shot != null) {
        Image(
            bitmap = shot.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(modifier = modifier.background(panel), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
}
