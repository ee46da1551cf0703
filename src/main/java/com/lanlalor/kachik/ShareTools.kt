/*
 * Builds a shareable photo card and the two dialogs that collect options for card export and batch
 * styling. composeDump paints up to four rendered shots onto one canvas and writes a JPEG into the
 * cache's share folder. DumpDialog keeps layout, format, note and watermark as local state and
 * re-renders a preview whenever one changes; Save hands the same values to dumpTask.
 * BatchStyleDialog renders the first selection once per selection change and lets the user pick a
 * recipe before batchTask runs.
 */
package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.collections.listOf
import kotlin.text.take

/** Draws up to four photos as a grid, a vertical stack or side-by-side swatches, adds the caption and optional watermark, and saves the card as a JPEG in the cache. */
internal fun Repository.composeDump(selected: List<Shot>, layout: String, format: String, words: String, watermark: Boolean): File {
    // Throws IllegalArgumentException for an empty selection, more than four shots, or any video.
    require(selected.size in 1..4 && selected.none { it.video })
    // Any format other than "Portrait" or "Story", including "Square", gives a 1080×1080 card.
    val width = 1080; val height = when (format) { "Portrait" -> 1350; "Story" -> 1920; else -> 1080 }
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); val c = Canvas(out)
    c.drawColor(Color.rgb(244, 241, 232))
    // m is the outer margin; footer reserves the bottom 180 px for the caption and watermark, so
    // photos never reach it.
    val m = 40; val footer = 180
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    try {
        selected.forEachIndexed { i, shot ->
            val src = bitmap(rendered(shot), 1600)
            val dst = when (layout) {
                "Stack" -> Rect(m, m + i * (height - footer - m * 2) / selected.size, width - m, m + (i + 1) * (height - footer - m * 2) / selected.size - 12)
                "Swatch" -> Rect(m + i * (width - m * 2) / selected.size, m, m + (i + 1) * (width - m * 2) / selected.size - 12, height - footer)
                else -> {
                    // Grid example with three shots on a square card: cols=2, rows=2, tile=500 and
                    // row=410. Shot i=2 lands at (40,450)–(528,848), the first cell of the second
                    // row.
                    val cols = if (selected.size == 1) 1 else 2
                    val rows = (selected.size + cols - 1) / cols
                    val tile = (width - m * 2) / cols; val row = (height - footer - m * 2) / rows
                    Rect(m + i % cols * tile, m + i / cols * row, m + (i % cols + 1) * tile - 12, m + (i / cols + 1) * row - 12)
                }
            }
            // The tile's width-to-height ratio is passed to cropBitmap, and drawBitmap with a null
            // source rect then scales the whole result into dst.
            val cropped = cropBitmap(src, Crop(dst.width().toFloat() / dst.height()))
            c.drawBitmap(cropped, null, dst, paint)
            // The crop is recycled only when it is a separate bitmap, so src is not recycled
            // twice.
            if (cropped != src) cropped.recycle()
            src.recycle()
        }
        // Matches the 100-character cap the dialog already applies to the note.
        val text = words.take(100)
        val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { color = ink.toArgb(); textSize = 30f }
        // The caption wraps to 1000 px (the card width minus 40 px on each side) and is cut at
        // three lines.
        val caption = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, width - 80).setMaxLines(3).build()
        c.save(); c.translate(40f, height - 145f); caption.draw(c); c.restore()
        // The photo paint is reused here because every photo has already been drawn.
        if (watermark) { paint.color = ink.toArgb(); paint.textSize = 24f; c.drawText("kachik", 40f, height - 30f, paint) }
        // nanoTime keeps file names distinct between exports, and mkdirs creates the share
        // subfolder on first use.
        val file = File(context.cacheDir, "share/Kachik-card-${System.nanoTime()}.jpg").apply { parentFile!!.mkdirs() }
        // check throws when compress returns false, while use still closes the stream.
        FileOutputStream(file).use { check(out.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        return file
    } finally {
        // Frees the card bitmap on success and on any exception alike.
        out.recycle()
    }
}

@Composable
fun DumpDialog(m: AppModel, close: () -> Unit) {
    var layout by remember { mutableStateOf("Grid") }
    var format by remember { mutableStateOf("Square") }
    var words by remember { mutableStateOf("") }
    // The watermark starts from the saved preference, defaulting to true, and later toggles only
    // change local state.
    var watermark by remember { mutableStateOf(m.repo.prefs.getBoolean("watermark", true)) }
    val selected by m.selected.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Any key change restarts the producer and cancels a pending one, so the 100 ms delay skips
    // renders while the user types quickly. The old preview stays shown until the new one arrives.
    val preview by produceState<Bitmap?>(null, layout, format, words, watermark, selected) {
        delay(100)
        value = withContext(Dispatchers.IO) { renderDumpPreview(m, selected, layout, format, words, watermark) }
    }
    // The dialog closes first; the export then runs through m.task with the values captured at tap
    // time.
    KachikDialog(close, confirmButton = { DialogTextButton({ close(); m.task { dumpTask(m, context, selected, layout, format, words, watermark) } }) { Text("Save") } }, title = { Text("Photo card") }, text = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            preview?.let { Image(it.asImageBitmap(), "Photo card export preview", Modifier.fillMaxWidth().heightIn(max = 240.dp), contentScale = ContentScale.Fit) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(listOf("Grid", "Stack", "Swatch")) { Choice(it, layout == it) { layout = it } } }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(listOf("Square", "Portrait", "Story")) { Choice(it, format == it) { format = it } } }
            OutlinedTextField(words, { words = it.take(100) }, label = { Text("Note") })
            Toggle("Kachik watermark", watermark) { watermark = it }
            Note("One image from up to four photos, in selection order.")
        }
    }, dismissButton = { DialogTextButton(close) { Text("Cancel") } })
}

@Composable
fun BatchStyleDialog(m: AppModel, close: () -> Unit) {
    val selected by m.selected.collectAsStateWithLifecycle()
    val currentRecipe by m.recipe.collectAsStateWithLifecycle()
    val recipes by m.repo.recipes.collectAsStateWithLifecycle()
    // r is taken from the active recipe only on first composition and is not updated afterwards.
    var r by remember { mutableStateOf(m.recipe.value) }
    var original by remember { mutableStateOf(false) }
    // Keyed only on selected, so switching recipes reuses the same source bitmap.
    val source by produceState<Bitmap?>(null, selected) { value = withContext(Dispatchers.IO) { renderBatchSource(selected, m) } }
    KachikDialog(close, confirmButton = { DialogTextButton({ close(); m.task { batchTask(m, selected, r) } }) { Text("Copy style") } }, title = { Text("Apply Style") }, text = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The Original choice affects only this preview; batchTask still receives r.
            source?.let { RenderedPhoto(it, if (original) r.compared("Original") else r, selected.firstOrNull()?.crop, Modifier.fillMaxWidth().height(230.dp), 700) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Choice("Your style", !original) { original = false }
                Choice("Original", original) { original = true }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selecting this re-reads m.recipe.value, so r follows the recipe active at that
                // moment.
                item { Choice("Current style", r == currentRecipe) { r = m.recipe.value } }
                items(recipes) { Choice(it.name, r == it) { r = it } }
            }
            Note("${r.summary()}\nCreate ${selected.size} new photos. Originals and RAW files stay untouched.")
        }
    }, dismissButton = { DialogTextButton(close) { Text("Cancel") } })
}
