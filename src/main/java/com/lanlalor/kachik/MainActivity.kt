package com.lanlalor.kachik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()
    /**
     * True on the first composition. The ShutterIntro callback clears it, and onResume can set it
     * again.
     */
    private var intro by mutableStateOf(true)
    /**
     * elapsedRealtime at the last onStop. It stays 0 until the first stop, so the first onResume
     * never replays the intro.
     */
    private var backgroundAt = 0L

    private val powerChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            applyDisplay()
        }
    }

    private val thermalChanged = PowerManager.OnThermalStatusChangedListener {
        // Posted to the UI thread because applyDisplay changes window attributes.
        runOnUiThread { applyDisplay() }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so broadcasts only arrive while the activity is
        // started.
        ContextCompat.registerReceiver(
            this,
            powerChanged,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        getSystemService(PowerManager::class.java).addThermalStatusListener(thermalChanged)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Catalogue.load(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(ink.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(ink.toArgb()),
        )
        window.decorView.isForceDarkAllowed = false
        // Runs before setContent so the first frame already uses the chosen color mode and rate.
        applyDisplay()
        handleIntent(intent)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = acid,
                    onPrimary = ink,
                    secondary = acid,
                    background = ink,
                    onBackground = paper,
                    surface = panel,
                    onSurface = paper,
                    outline = muted,
                ),
                typography = Typography(
                    bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, letterSpacing = 0.sp),
                    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp, letterSpacing = 0.sp),
                    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, letterSpacing = 0.sp),
                ),
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = ink,
                    contentColor = paper,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(ink),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        KachikApp(model, ::applyDisplay)
                        // Declared after KachikApp in the same Box, so the intro draws on top
                        // until its callback hides it.
                        if (intro) ShutterIntro { intro = false }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later getIntent returns the newest link.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val uri = intent.data ?: return
        // Any other URI is ignored without a message.
        if (uri.scheme != "kachik" || uri.host != "recipe") return
        // If decoding throws, the assignments never run, so the draft and screen stay as they were
        // and only the message is set.
        runCatching {
            model.draft.value = Codec.decodeLink(uri.toString())
            model.editorFrom = "camera"
            model.screen.value = "editor"
        }.onFailure { model.message.value = "This recipe link could not be opened." }
    }

    fun applyDisplay() {
        val prefs = getSharedPreferences("kachik", MODE_PRIVATE)
        // A missing "accurate" key counts as true, giving the default color mode; false selects
        // wide gamut.
        window.colorMode = if (prefs.getBoolean("accurate", true)) {
            ActivityInfo.COLOR_MODE_DEFAULT
        } else {
            ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
        }
        val power = getSystemService(PowerManager::class.java)
        // High refresh rate only when enabled and the device is neither saving power nor running hot
        val smooth = prefs.getBoolean("smooth", true) && !power.isPowerSaveMode && power.currentThermalStatus < PowerManager.THERMAL_STATUS_SEVERE
        val display = window.decorView.display
        // Example: at 1080x2400 with modes of 60, 90 and 144 Hz, the result is 120. If no mode
        // shares the resolution, the rate falls back to 60.
        val targetRate = if (!smooth || display == null) {
            60f
        } else {
            // Exits applyDisplay early with 60 Hz when the display reports no modes.
            val modes = display.supportedModes ?: return applyRate(60f)
            // Fastest mode at the current resolution, capped at 120 Hz
            modes.filter {
                it.physicalWidth == display.mode.physicalWidth && it.physicalHeight == display.mode.physicalHeight
            }.maxOfOrNull { it.refreshRate.coerceAtMost(120f) } ?: 60f
        }
        applyRate(targetRate)
    }

    private fun applyRate(rate: Float) {
        val layout = window.attributes
        layout.preferredRefreshRate = rate
        // The attributes must be assigned back to the window for the new rate to take effect.
        window.attributes = layout
        // On API 35 and later, the rate is also requested on the decor view itself.
        if (Build.VERSION.SDK_INT >= 35) window.decorView.requestedFrameRate = rate
    }

    override fun onResume() {
        super.onResume()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Replay the intro when returning to the camera after more than three seconds away
        if (backgroundAt > 0 && SystemClock.elapsedRealtime() - backgroundAt > 3_000 && model.screen.value == "camera") intro = true
        applyDisplay()
        // The engine resumes only when the model reports that the camera is needed.
        if (model.needsCamera) model.engine.resume()
    }

    override fun onPause() {
        // Keeps the screen content out of the recents preview
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onPause()
    }

    override fun onStop() {
        // Recorded before the engine pauses and the listeners are removed. onResume compares
        // against this time.
        backgroundAt = SystemClock.elapsedRealtime()
        model.engine.pause()
        unregisterReceiver(powerChanged)
        getSystemService(PowerManager::class.java).removeThermalStatusListener(thermalChanged)
        super.onStop()
    }
}
