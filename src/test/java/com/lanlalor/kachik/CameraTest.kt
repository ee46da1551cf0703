/*
 * Holds helpers for driving MainActivity under Robolectric and uses them to test the camera screen
 * end to end. Picking writes single-colour JPEGs, answers the photo picker through the activity
 * shadow, polls in real time, and wraps a compose rule so freshHost and a per-test setup run
 * before the activity launches. CameraTest's setup registers a back and a front camera and grants
 * camera access except in the denial test; surfaceReady hands the live view a surface by calling
 * its listener. The tests then tap, slide and send sensor events while reading AppModel and its
 * engine state.
 */
package com.lanlalor.kachik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the camera and review tests share: a photo to pick, the picker's answer, and waiting in real time. */
object Picking {
    /** Writes a small JPEG of one colour and returns its file:// Uri, as the photo picker would give. */
    fun photo(name: String, colour: Int, width: Int = 64, height: Int = 48): Uri {
        // The file lives in the app's cache directory under [name], so a second call with the same
        // name overwrites it.
        val file = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "$name.jpg")
        // eraseColor fills every pixel with [colour], so the whole photo is that one colour.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        // use closes the stream even if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** Runs the camera screen's Import as a person would, with the picker answering [uri]. */
    fun AndroidComposeTestRule<*, MainActivity>.importPhoto(uri: Uri) {
        onNodeWithText("Import").performClick()
        val shadow = shadowOf(activity)
        // Import must have started an activity for result; receiveResult answers that same intent
        // with RESULT_OK and [uri] as its data, as the picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits up to 5 s of real time (coroutines on other threads run on it) for [done]. */
    fun ComposeTestRule.waitReal(what: String, done: () -> Boolean) {
        // Up to 100 checks with 50 ms sleeps, about 5 s; the waitForIdle after each sleep lets
        // main-thread work posted by background coroutines run and recompose before the next
        // check.
        repeat(100) { if (done()) return; Thread.sleep(50); waitForIdle() }
        // A timeout becomes a test failure that names [what].
        throw AssertionError("Waited in vain for $what")
    }

    /** [compose], started after the view-model factory is dropped and [before] has run for the test. */
    fun around(compose: TestRule, before: (String) -> Unit): TestRule = RuleChain.outerRule { base, test ->
        object : org.junit.runners.model.Statement() {
            // freshHost runs first, then the per-test setup, and only then the compose rule's own
            // statement.
            override fun evaluate() { freshHost(); before(test.methodName); base.evaluate() }
        }
    }.around(compose)

    /** Waits for the intro to end and gives the activity's model. */
    fun AndroidComposeTestRule<*, MainActivity>.started(): AppModel {
        // The intro is over once no node shows kachik; waitUntil fails after 5,000 ms.
        waitUntil(5_000) { onAllNodesWithText("kachik").fetchSemanticsNodes().isEmpty() }
        return ViewModelProvider(activity)[AppModel::class.java]
    }
}

/**
 * The camera screen. A back and a front camera are registered with the characteristics the engine
 * reads; the live view's TextureView is made available by hand, because Robolectric never does it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    /**
     * Not annotated as a rule itself: it runs only inside the chain below, after registerCameras.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    // The cameras are registered (and, but for the denial test, allowed) before the activity starts.
    @get:Rule val rules = Picking.around(compose) { registerCameras(it != "deniedCameraSaysSo") }

    private fun registerCameras(granted: Boolean) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting before launch lets the activity's permission check pass; the denial test skips
        // it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        // Every camera offers 1440×1080 for the live view plus one JPEG size: 4000×3000 for the
        // back, 1600×1200 for the front.
        fun streams(jpeg: Size) = StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1440, 1080))
            .addOutputSize(33 /* BLOB, for JPEG */, jpeg).build()
        // Back camera: digital zoom up to 4, EV −12..12 in steps of 1/12 (so ±1 EV), flash, manual
        // sensor and RAW, AF and AE with off modes, ISO 50–1600, and exposure from 100,000 ns (0.1
        // ms) to 100,000,000 ns (100 ms).
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).apply {
            set(LENS_FACING, LENS_FACING_BACK)
            set(SCALER_STREAM_CONFIGURATION_MAP, streams(Size(4000, 3000)))
            set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CONTROL_AE_COMPENSATION_STEP, Rational(1, 12))
            set(FLASH_INFO_AVAILABLE, true)
            set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, REQUEST_AVAILABLE_CAPABILITIES_RAW))
            set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CONTROL_AF_AVAILABLE_MODES, intArrayOf(CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CONTROL_AE_AVAILABLE_MODES, intArrayOf(CONTROL_AE_MODE_OFF, CONTROL_AE_MODE_ON))
            set(SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 1600))
            set(SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
        }
        // Back is registered under ID 0 and front under 1; Switch camera in the control test moves
        // from the first to the second.
        manager.addCamera("0", back)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The front camera gets only facing and streams, with no flash key, which is why its flash
        // button is expected to go.
        shadowOf(front).set(LENS_FACING, LENS_FACING_FRONT)
        shadowOf(front).set(SCALER_STREAM_CONFIGURATION_MAP, streams(Size(1600, 1200)))
        manager.addCamera("1", front)
    }

    /** Gives the live view its surface, as the system does once the view is laid out. */
    private fun surfaceReady() {
        // Walks the whole view tree and collects every TextureView, leaves included.
        fun View.textures(): List<TextureView> =
            if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).textures() } else listOfNotNull(this as? TextureView)
        // single() fails unless the screen holds exactly one TextureView.
        val view = compose.activity.window.decorView.textures().single()
        view.setSurfaceTexture(SurfaceTexture(false))
        // Plays the system's callback on the listener the app set, with a 480×640 size; the !!
        // fail if no listener or surface has been set yet.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 480, 640)
    }

    private fun started() = with(Picking) { compose.started() }
    private fun waitFor(what: String, done: () -> Boolean) = with(Picking) { compose.waitReal(what, done) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun startShowsTheCameraAndItsButtonsOpenTheirScreens() {
        val m = started()
        assertEquals("camera", m.screen.value)
        // The shutter, Import, style and mode buttons are all on the first screen.
        listOf("Shoot", "Import", "Your style", "Photo", "Burst", "Video").forEach { compose.onNodeWithText(it).assertExists() }
        listOf("Settings" to "settings", "Your roll" to "roll", "Sparks" to "sparks").forEach { (button, screen) ->
            compose.onNodeWithContentDescription(button).performClick()
            compose.waitForIdle()
            assertEquals(screen, m.screen.value)
            // Back returns to camera each time, so every pair starts from the camera screen.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            assertEquals("camera", m.screen.value)
        }
    }

    @Test
    fun importedPhotoOpensReviewStyled() {
        val m = started()
        val uri = Picking.photo("import", Color.RED)
        with(Picking) { compose.importPhoto(uri) }
        // busy going false marks styling as finished, so styled and bytes can be read.
        waitFor("review") { m.screen.value == "review" && !m.busy.value }
        // Styled with the committed crop (3:4); the untouched original bytes are kept beside it.
        val styled = m.styled.value!!
        // The source is 64×48 (4:3 landscape), yet styled comes out about 3:4 (0.75 ± 0.05), which
        // shows the committed crop was applied.
        assertEquals(0.75f, styled.width / styled.height.toFloat(), 0.05f)
        // bytes must match the picked file byte for byte.
        assertTrue(m.bytes!!.contentEquals(File(uri.path!!).readBytes()))
        compose.onNodeWithContentDescription("Styled photo").assertExists()
    }

    @Test
    fun sparkOpensTheEditorAndUndoRestoresTheRecipe() {
        val m = started()
        val before = m.recipe.value
        // The spark's button opens the editor with a draft of look chowk and era 2009, before
        // anything is applied.
        click("Make motion messy")
        assertEquals("editor", m.screen.value)
        assertEquals("chowk" to 2009, m.draft.value.lookID to m.draft.value.era)
        compose.onNodeWithText("Done").performClick()
        // Applying is not immediate; the screen returns to camera and busy clears afterwards.
        waitFor("apply") { m.screen.value == "camera" && !m.busy.value }
        assertEquals("chowk", m.recipe.value.lookID)
        // Undo spark gives back exactly the recipe from before the spark, and the button is gone
        // once used.
        compose.onNodeWithText("Undo spark").performClick()
        assertEquals(before, m.recipe.value)
        compose.onNodeWithText("Undo spark").assertDoesNotExist()
    }

    @Test
    fun eachControlMovesTheEngineWithinTheDeviceRange() {
        val engine = started().engine
        val state = { engine.state.value }
        surfaceReady()
        // Zoom 1..4 from the digital zoom; EV ±1 from 12 steps of 1/12, both on screen.
        val sliders = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)) }
        // Waiting for both the ranges and the two sliders shows the engine has read the back
        // camera before anything is set.
        waitFor("device ranges") { state().maxZoom == 4f && state().minEv == -1f && sliders().fetchSemanticsNodes().size == 2 }
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2.5f) }
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor("zoom 2.5, EV 0.5") { state().zoom == 2.5f && state().ev == 0.5f }
        // Values beyond the range: 9 clamps to the maximum of 4, and −3 to the minimum of −1.
        engine.zoom(9f); engine.exposure(-3f)
        waitFor("zoom and EV clamped") { state().zoom == 4f && state().ev == -1f }

        click("Manual focus")
        click("ISO and shutter")
        waitFor("manual focus and exposure") { !state().autoFocus && !state().autoExposure }
        click("Reset automatic")
        // Reset automatic also returns EV to 0.
        waitFor("automatic") { state().autoFocus && state().autoExposure && state().ev == 0f }
        click("Burst")
        waitFor("burst") { engine.burstMode }
        click("Photo")
        waitFor("no burst") { !engine.burstMode }

        // The description reads Flash off while the flash is off; the same button reads Flash on
        // afterwards.
        compose.onNodeWithContentDescription("Flash off").performClick()
        waitFor("flash") { engine.flashOn }
        click("RAW")
        waitFor("RAW") { engine.rawOn }
        // The front camera has no flash, so its button goes.
        compose.onNodeWithContentDescription("Switch camera").performClick()
        // The wait also needs the Flash on button to be gone, since the state flag can change
        // before the screen recomposes.
        waitFor("front camera") { !state().flash && compose.onAllNodesWithContentDescription("Flash on").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Flash on").assertDoesNotExist()
    }

    @Test
    fun deniedCameraSaysSo() {
        val m = started()
        // The activity must have asked for CAMERA; with no grant, the engine reports failed once
        // the surface arrives.
        assertTrue(Manifest.permission.CAMERA in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        surfaceReady()
        val failure = "Allow camera access to shoot. You can still edit photos."
        waitFor("the failure on screen") { m.engine.state.value.failed && compose.onAllNodesWithText(failure).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(failure).assertExists()
        compose.onNodeWithText("Retry").assertExists()
    }

    @Test
    fun horizonTurnsAcidNearLevelUpsideDown() {
        val m = started()
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        // The gravity sensor is added after the activity has started.
        val sensors = shadowOf(compose.activity.getSystemService(SensorManager::class.java)).apply { addSensor(gravity) }
        m.repo.prefs.edit().putBoolean("horizon", true).commit()
        // Leaving for the roll and coming back re-enters the camera screen with the sensor present
        // and horizon on.
        m.screen.value = "roll"; compose.waitForIdle(); m.screen.value = "camera"; compose.waitForIdle()
        // The phone held upright at a roll of [degrees]; gives how many pixels are drawn in acid.
        fun acidAt(degrees: Double): Int {
            val r = Math.toRadians(degrees)
            // Gravity split into x = 9.8·sin r and y = 9.8·cos r: at 170° that is about (1.70,
            // −9.65), at 179.5° about (0.09, −9.80).
            val values = floatArrayOf((9.8 * kotlin.math.sin(r)).toFloat(), (9.8 * kotlin.math.cos(r)).toFloat(), 0f)
            // runOnIdle delivers the event on the main thread once composition is idle.
            compose.runOnIdle { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, values).build()) }
            val shot = compose.onRoot().captureToImage().asAndroidBitmap()
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            // Only pixels of exactly the acid colour are counted.
            return pixels.count { it == acid.toArgb() }
        }
        // Ten degrees off level gives the baseline count.
        val tilted = acidAt(170.0)
        // Upside down and half a degree short of a half turn is within two degrees of level.
        assertTrue(acidAt(179.5) > tilted + 100)
    }
}
