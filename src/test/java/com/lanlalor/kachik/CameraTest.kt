package com.lanlalor.kachik

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the camera and review tests share: a photo to pick, the picker's answer, and waiting in real time. */
object Picking {
    /** Writes a small JPEG of one colour and returns its file:// Uri, as the photo picker would give. */
    fun photo(name: String, colour: Int, width: Int = 64, height: Int = 48): Uri {
        val file = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "$name.jpg")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return Uri.fromFile(file)
    }

    /** Runs the camera screen's Import as a person would, with the picker answering [uri]. */
    fun AndroidComposeTestRule<*, MainActivity>.importPhoto(uri: Uri) {
        onNodeWithText("Import").performClick()
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits up to 5 s of real time (coroutines on other threads run on it) for [done]. */
    fun ComposeTestRule.waitReal(what: String, done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(50); waitForIdle() }
        throw AssertionError("Waited in vain for $what")
    }
}

/**
 * The camera screen. A back camera (and, where asked, a front one) is registered with the
 * characteristics the engine reads; the live view's TextureView is made available by hand,
 * because Robolectric never does it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    // The cameras are registered (and, but for the denial test, allowed) before the activity starts.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, test ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() { registerCameras(test.methodName != "deniedCameraSaysSo"); base.evaluate() }
        }
    }.around(compose)

    private fun registerCameras(granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(Size(1440, 1080)).addOutputSize(33 /* BLOB: JPEG */, Size(4000, 3000)).build())
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, android.graphics.Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 12))
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
                CameraCharacteristics.CONTROL_AF_MODE_OFF, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(
                CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.CONTROL_AE_MODE_ON))
            set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 1600))
            set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
        }
        manager.addCamera("0", back)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1440, 1080)).addOutputSize(33, Size(1600, 1200)).build())
        manager.addCamera("1", front)
    }

    private val model get() = ViewModelProvider(compose.activity)[AppModel::class.java]

    private fun started(): AppModel {
        compose.waitUntil(5_000) { compose.onAllNodesWithText("kachik").fetchSemanticsNodes().isEmpty() }
        return model
    }

    /** Gives the live view its surface, as the system does once the view is laid out. */
    private fun surfaceReady() {
        fun View.textures(): List<TextureView> = when (this) {
            is TextureView -> listOf(this)
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textures() }
            else -> emptyList()
        }
        val view = compose.activity.window.decorView.textures().single()
        view.setSurfaceTexture(SurfaceTexture(false))
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 480, 640)
    }

    private fun waitFor(what: String, done: () -> Boolean) = with(Picking) { compose.waitReal(what, done) }

    @Test
    fun startShowsTheCameraAndItsButtonsOpenTheirScreens() {
        val m = started()
        assertEquals("camera", m.screen.value)
        listOf("Shoot", "Import", "Your style", "Photo", "Burst", "Video").forEach { compose.onNodeWithText(it).assertExists() }
        listOf("Settings" to "settings", "Your roll" to "roll", "Sparks" to "sparks").forEach { (button, screen) ->
            compose.onNodeWithContentDescription(button).performClick()
            compose.waitForIdle()
            assertEquals(screen, m.screen.value)
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            assertEquals("camera", m.screen.value)
        }
        assertEquals("camera", m.previous)
    }

    @Test
    fun importedPhotoOpensReviewStyled() {
        val m = started()
        val uri = Picking.photo("import", Color.RED)
        with(Picking) { compose.importPhoto(uri) }
        waitFor("review") { m.screen.value == "review" && !m.busy.value }
        val styled = assertNotNull(m.styled.value).let { m.styled.value!! }
        // The committed crop (3:4) is applied; the untouched original bytes are kept beside it.
        assertEquals(0.75f, styled.width / styled.height.toFloat(), 0.05f)
        assertTrue(m.bytes!!.contentEquals(File(uri.path!!).readBytes()))
        compose.onNodeWithContentDescription("Styled photo").assertExists()
    }

    @Test
    fun sparkOpensTheEditorAndUndoRestoresTheRecipe() {
        val m = started()
        val before = m.recipe.value
        compose.onNodeWithText("Make motion messy").performScrollTo().performClick()
        assertEquals("editor", m.screen.value)
        assertEquals("chowk" to 2009, m.draft.value.lookID to m.draft.value.era)
        compose.onNodeWithText("Done").performClick()
        waitFor("apply") { m.screen.value == "camera" && !m.busy.value }
        assertEquals("chowk", m.recipe.value.lookID)
        compose.onNodeWithText("Undo spark").performClick()
        assertEquals(before, m.recipe.value)
        compose.onNodeWithText("Undo spark").assertDoesNotExist()
    }

    @Test
    fun eachControlMovesTheEngineWithinTheDeviceRange() {
        val m = started()
        val engine = m.engine
        surfaceReady()
        // Zoom 1..4 from the digital zoom; EV ±1 from 12 steps of 1/12.
        waitFor("device ranges") { engine.state.value.maxZoom == 4f && engine.state.value.minEv == -1f }
        val sliders = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)) }
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(2.5f) }
        waitFor("zoom 2.5") { engine.state.value.zoom == 2.5f }
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        waitFor("EV 0.5") { engine.state.value.ev == 0.5f }
        engine.zoom(9f); engine.exposure(-3f)
        waitFor("zoom and EV clamped") { engine.state.value.zoom == 4f && engine.state.value.ev == -1f }

        compose.onNodeWithText("Manual focus").performScrollTo().performClick()
        waitFor("manual focus") { !engine.state.value.autoFocus }
        compose.onNodeWithText("ISO and shutter").performScrollTo().performClick()
        waitFor("manual exposure") { !engine.state.value.autoExposure }
        compose.onNodeWithText("Reset automatic").performScrollTo().performClick()
        waitFor("automatic") { engine.state.value.let { it.autoFocus && it.autoExposure && it.ev == 0f } }

        compose.onNodeWithContentDescription("Flash off").performClick()
        waitFor("flash") { engine.flashOn }
        assertTrue(m.repo.prefs.getBoolean("flash", false))
        compose.onNodeWithText("RAW").performScrollTo().performClick()
        waitFor("RAW") { engine.rawOn }
        // The front camera has no flash, so its button goes.
        compose.onNodeWithContentDescription("Switch camera").performClick()
        waitFor("front camera") { !engine.state.value.flash }
        compose.onNodeWithContentDescription("Flash on").assertDoesNotExist()
    }

    @Test
    fun deniedCameraSaysSo() {
        started()
        assertTrue(Manifest.permission.CAMERA in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        surfaceReady()
        waitFor("the message") { model.engine.state.value.failed }
        compose.onNodeWithText("Allow camera access to shoot. You can still edit photos.").assertExists()
        compose.onNodeWithText("Retry").assertExists()
    }
}
