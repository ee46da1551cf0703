/*
 * Composables for the camera screen's overlays and the Sparks gallery, all driven by the shared
 * AppModel. HorizonGuide turns gravity-sensor readings into Compose state and draws a level line
 * while the phone is held upright. QuietCameraHint checks the engine's best burst every three
 * seconds and turns its average colour into a palette suggestion, shown in the space
 * CameraHintSlot reserves. SparksGallery lists the prompts, plus a daily reference and an AI
 * exercise button when their prefs are on. Taps act on the model's screen, draft and message
 * values.
 */
package com.lanlalor.kachik

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.abs

/**
 * The listener lives as long as this composable stays in composition and is unregistered on
 * dispose. Without a gravity sensor, upright stays false and nothing is drawn.
 */
@Composable fun HorizonGuide(modifier: Modifier = Modifier) {
    val context = LocalContext.current; val view = LocalView.current
    var roll by remember { mutableFloatStateOf(0f) }; var upright by remember { mutableStateOf(false) }
    DisposableEffect(context) {
        val manager = context.getSystemService(SensorManager::class.java); val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Gravity is about 9.8 m/s² when the phone lies flat, so the guide shows only when
                // less than 8.5 of it falls along z.
                val x = event.values[0]; val y = event.values[1]; val z = event.values[2]; upright = abs(z) < 8.5f
                // The tilt angle comes from atan2(x, y). Each display rotation step (0–3) adds
                // 90°, so at rotation 1 a raw 5° becomes 95°.
                val raw = Math.toDegrees(kotlin.math.atan2(x.toDouble(), y.toDouble())).toFloat(); roll = raw + (view.display?.rotation ?: 0) * 90
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // The listener is registered only when a sensor exists, but onDispose unregisters it in
        // every case.
        if (sensor != null) manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI); onDispose { manager.unregisterListener(listener) }
    }
    // The line turns acid when roll is within 2° of a multiple of 180. Example: roll 179 gives
    // min(179, 1) = 1, which is acid; roll 91 gives min(91, 89) = 89, which is not.
    if (upright) Canvas(modifier) { val center = Offset(size.width / 2f, size.height / 2f); val accent = if (abs(roll % 180f).let { minOf(it, 180f - it) } < 2f) acid else paper.copy(alpha = .7f)
        // A fixed 90 px reference line sits behind a 130 px line rotated by roll around the
        // centre.
        drawLine(paper.copy(alpha = .5f), center - Offset(45f, 0f), center + Offset(45f, 0f), 2f); withTransform({ rotate(roll, center) }) { drawLine(accent, center - Offset(65f, 0f), center + Offset(65f, 0f), 4f) } }
}

@Composable fun CameraHintSlot(content: @Composable () -> Unit) {
    // The slot height is a 40 sp line plus 8 dp, and never less than 48 dp. At font scale 1.3 this
    // is 52 + 8 = 60 dp.
    val density = LocalDensity.current; val fontHeight = with(density) { 40.sp.toDp() }; val slotHeight = (fontHeight + 8.dp).coerceAtLeast(48.dp)
    Box(Modifier.fillMaxWidth().height(slotHeight), contentAlignment = Alignment.CenterStart) { content() }
}

@Composable fun QuietCameraHint(m: AppModel) {
    var suggested by remember { mutableStateOf<String?>(null) }
    // The loop runs until the composable leaves composition. While the suggestions pref is off,
    // suggested keeps its last value.
    LaunchedEffect(Unit) {
        while (true) {
            if (m.repo.prefs.getBoolean("suggestions", true)) suggested = withContext(Dispatchers.Default) {
                // When there is no burst, the result is null, so no palette is suggested.
                val burst = m.engine.bestBurst() ?: return@withContext null
                try {
                    // Sample every 48th pixel and map the overall tone to a palette id.
                    var r = 0L; var g = 0L; var b = 0L; var n = 0
                    for (y in 0 until burst.height step 48) for (x in 0 until burst.width step 48) { val p = burst.getPixel(x, y); r += Color.red(p); g += Color.green(p); b += Color.blue(p); n++ }
                    // avg is the sum of the three channel means, from 0 to 765. r, g and b stay
                    // totals, and the ratio tests give the same result on totals as on means.
                    val avg = (r + g + b) / maxOf(1, n)
                    // Order matters here: darkness is checked before any tint. Example: r = 300, b
                    // = 200 over a bright frame gives 300 > 250, so "sandstone".
                    when { avg < 150 -> "blue-hour"; r > b * 1.25 -> "sandstone"; b > r * 1.15 -> "thin-air"; else -> null }
                } finally { burst.recycle() }
            }
            delay(3000)
        }
    }
    val paletteId = suggested
    // A null or unknown id falls through to the default hint.
    val palette = Catalogue.palettes.firstOrNull { it.id == paletteId }
    // m.edit() runs before the look is written into the draft.
    if (palette != null) TextButton({ m.edit(); m.draft.value = m.draft.value.copy(lookID = palette.id) }, Modifier.fillMaxHeight()) { Text("Try ${palette.name} in this light ›", color = muted, fontSize = 14.sp) }
    else Text("Tap Your style to make it yours", color = muted, fontSize = 14.sp)
}

@Composable fun SparksGallery(m: AppModel) {
    Column(Modifier.fillMaxSize().padding(16.dp)) { TopBar("Kachik Sparks") { m.screen.value = "camera" }; ScrollViewport(Modifier.weight(1f).fillMaxWidth()) { Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Note("Try on camera opens an editable draft. Details stays in Kachik. ↗ opens a website.")
        // The flag starts from prefs. The action saves the pref and flips local state so the
        // button disappears at once.
        var showSparks by remember { mutableStateOf(m.repo.prefs.getBoolean("sparks", true)) }
        if (!showSparks) Action("Show Sparks below the camera") { m.repo.prefs.edit().putBoolean("sparks", true).apply(); showSparks = true; m.message.value = "Sparks will appear with the compact preview." }
        Note("Offline ready · 6 prompt themes")
        // With "Daily reference photographs" on, Sparks.daily gives today's reference and its image is read from the
        // cache; with none (no request possible and no cache under a week old) nothing is shown.
        if (m.repo.prefs.getBoolean("onlineSparks", false)) { val context = LocalContext.current
            // The state is null until Sparks.daily returns. A missing or undecodable cached file
            // leaves the image null, and the card shows text only.
            val daily by produceState<Pair<Reference, ImageBitmap?>?>(null) { value = Sparks.daily(context)?.let { it to withContext(Dispatchers.IO) { BitmapFactory.decodeFile(File(context.cacheDir, "spark-reference.jpg").path)?.asImageBitmap() } } }
            daily?.let { (ref, image) -> Surface(shape = RoundedCornerShape(18.dp), color = panel) { Column(Modifier.padding(16.dp)) { if (image != null) Image(image, ref.title, Modifier.fillMaxWidth()); Text("Daily reference", color = acid); Text(ref.title, fontSize = 20.sp); Note("${ref.artist} · ${ref.licence}"); Action("Source page ↗") { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ref.source))) } } } } }
        // Each prompt gets a card whose button hands the prompt to m.trySpark.
        Sparks.prompts.forEach { Surface(shape = RoundedCornerShape(18.dp), color = panel) { Column(Modifier.padding(16.dp)) { Text(it.theme, color = acid); Text(it.title, fontSize = 20.sp); Note(Sparks.hint(it.theme)); Action("Try on camera", primary = true) { m.trySpark(it) } } } }
        // The call runs in a scope tied to this composition. A success shows the returned text,
        // and a failure shows the exception's message, which may be null.
        if (m.repo.prefs.getBoolean("ai", false)) { val scope = rememberCoroutineScope(); Action("Suggest a camera exercise") { scope.launch { runCatching { m.ai.coach(m.recipe.value) }.onSuccess { m.message.value = it }.onFailure { m.message.value = it.message } } } }
    } } }
}
