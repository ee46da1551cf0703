/*
 * Shows a camera preview and decodes frames as QR codes until one yields a recipe, then offers it
 * in a dialog. One CameraEngine is remembered for the composition, retried after camera permission
 * is granted and closed when the screen leaves. The scan loop is keyed on the found recipe, so it
 * stops after a hit and restarts once the dialog clears it.
 */
package com.lanlalor.kachik

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable fun RecipeScannerScreen(m: AppModel) {
    val c = LocalContext.current
    val engine = remember { CameraEngine(c) }
    var found by remember { mutableStateOf<Recipe?>(null) }
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // A denial only posts a message; it does not stop the polling loop below.
        if (it) engine.retry() else m.message.value = "Camera access is optional. Import a saved QR image from the library."
    }
    DisposableEffect(engine) { onDispose { engine.close() } }
    // Asks only when permission is not already held, once per entry into the composition.
    LaunchedEffect(Unit) { if (ContextCompat.checkSelfPermission(c, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestCamera.launch(Manifest.permission.CAMERA) }
    LaunchedEffect(found) {
        // While a recipe is shown no frames are decoded; clearing found restarts this effect from
        // the top.
        if (found != null) return@LaunchedEffect
        // Poll camera bursts until a frame decodes to a recipe QR.
        while (true) {
            // Paces attempts at one per 700 ms, and gives the loop a cancellation point even when
            // bestBurst returns null.
            delay(700)
            val scanned = withContext(Dispatchers.Default) {
                val bitmap = engine.bestBurst() ?: return@withContext null
                // The finally recycles the bitmap whether decoding succeeds, finds nothing or
                // throws.
                try {
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    // Hints restrict decoding to QR_CODE; when no code is found decode throws, and
                    // the catch turns that into null.
                    val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
                    // A QR that is not a valid recipe link is ignored, so scanning continues.
                    runCatching { Codec.decodeLink(result.text) }.getOrNull()
                } catch (_: Exception) { null } finally { bitmap.recycle() }
            }
            // Setting found changes the effect key, which cancels this coroutine; break also ends
            // the loop.
            if (scanned != null) { found = scanned; break }
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TopBar("Scan a recipe", { m.screen.value = "recipes" })
        CameraFeed(engine, .75f, Modifier.weight(1f).fillMaxWidth())
        Note("Point at a Kachik recipe QR. Scanning stays on this phone. Nothing changes automatically.")
        Action("Back to recipes", modifier = Modifier.fillMaxWidth()) { m.screen.value = "recipes" }
    }
    // Both dismiss paths clear found to resume scanning; Use this loads the recipe as the draft
    // and opens the editor.
    found?.let { recipe ->
        KachikDialog(
            { found = null },
            { DialogTextButton({ m.draft.value = recipe; m.compare.value = "Your style"; m.screen.value = "editor" }) { Text("Use this") } },
            { Text(recipe.name) },
            { Text(recipe.summary() + "\nPreview this recipe before applying it.") },
            { DialogTextButton({ found = null }) { Text("Dismiss") } },
        )
    }
}
