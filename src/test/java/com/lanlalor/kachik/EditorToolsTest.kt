/*
 * Exercises each editor tool through the EditorUiTest helpers: colour search, character, year,
 * texture and misclick, adjust sliders and preview gestures, crop, saved recipes, .cube LUT import
 * and nearby palettes. Each test opens the editor, acts as a user would, and checks draft or
 * draftCrop in AppModel. The file and location tests feed their input through Robolectric shadows
 * before the tap. chip scrolls rows laid out lazily, so an item off screen can be reached before
 * it is clicked.
 */
package com.lanlalor.kachik

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyDescendant
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class EditorToolsTest : EditorUiTest() {
    /** Scrolls the row that holds [row] to [text] and taps it. */
    private fun chip(text: String, row: String = text) {
        // The row is found through [row], an item already composed, because [text] may not be
        // composed yet and so cannot locate the row.
        val id = rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText(row))).fetchSemanticsNode().id
        // Matching the semantics id scrolls exactly that row until a clickable [text] is in view.
        rule.onNode(SemanticsMatcher("row") { it.id == id }).performScrollToNode(hasText(text) and hasClickAction())
        click(text)
    }

    private fun shown(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun colourFromListAndSearch() {
        val m = openEditor()
        click("Thin Air")
        assertEquals("thin-air", m.draft.value.lookID)
        // The only text field takes Udaipur; Sandstone then has no nodes left, so the list is
        // filtered.
        rule.onNode(hasSetTextAction()).performTextInput("Udaipur")
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodesWithText("Sandstone").fetchSemanticsNodes().size)
        click("Lake Hush")
        assertEquals("lake-hush", m.draft.value.lookID)
    }

    @Test
    fun characterFamilyAndStrength() {
        val m = openEditor()
        click("Character")
        click("Film")
        // Choosing Slide Film also moves the look to clean-light.
        click("Slide Film")
        assertEquals("slide-film", m.draft.value.camera.character)
        assertEquals("clean-light", m.draft.value.lookID)
        slide("Character strength", 0.4f)
        assertEquals(0.4f, m.draft.value.camera.strength, 0.001f)
    }

    @Test
    fun yearTextureAndMisclick() {
        val m = openEditor()
        click("Year")
        // The year row is found by its 2006 chip and scrolled to 2009.
        chip("2009", row = "2006")
        assertEquals(2009, m.draft.value.era)
        click("Effects")
        click("Fine 100")
        assertEquals(Texture.preset("Fine 100"), m.draft.value.texture)
        val fields = mapOf<String, (Texture) -> Float>(
            "Grain" to { it.grain }, "Grain size" to { it.size }, "Grain softness" to { it.softness },
            "Noise" to { it.noise }, "Colour noise" to { it.chroma }, "Shadow bias" to { it.shadows },
            "Noise reduction" to { it.reduction },
        )
        for ((label, field) in fields) {
            chip(label)
            slide(label, if (label == "Grain size") 2.5f else 0.3f)
            // Grain size is set to 2.5 and every other field to 0.3; each value must come back on
            // its texture field within 0.001.
            assertEquals(label, if (label == "Grain size") 2.5f else 0.3f, field(m.draft.value.texture), 0.001f)
        }
        click("Misclick")
        click("Thumb Slip")
        assertTrue(m.draft.value.misclick.enabled)
        assertEquals("thumbSlip", m.draft.value.misclick.kind)
        slide("Coverage", 0.3f)
        assertEquals(0.3f, m.draft.value.misclick.strength, 0.001f)
        chip("Right thumb")
        // Right thumb is pattern 1.
        assertEquals(1, m.draft.value.misclick.pattern)
        chip("Generate new")
        // Generate new changes the kind, here to flashBloom.
        assertEquals("flashBloom", m.draft.value.misclick.kind)
        click("Off")
        assertEquals(false, m.draft.value.misclick.enabled)
    }

    @Test
    fun adjustBySliderDragAndDoubleTap() {
        val m = openEditor(photo = true)
        click("Adjust")
        for (control in TuneControl.entries) {
            chip(control.title)
            // Three quarters of the way along each control's range: for −1..1 that gives 0.5.
            val v = control.range.start + (control.range.endInclusive - control.range.start) * 0.75f
            slide(control.title, v)
            assertEquals(control.title, v, control.value(m.draft.value), 0.001f)
        }
        chip("Warmth")
        // Warmth starts from 0, so the drag below gives a clear direction.
        rule.runOnIdle { m.draft.value = TuneControl.Warmth.set(m.draft.value, 0f) }
        val centre = previewCentre()
        // A 120-pixel rightward drag over 300 ms on the preview raises warmth above 0.02; a double
        // tap then sets it back to exactly 0.
        rule.onRoot().performTouchInput { swipe(centre, centre + Offset(120f, 0f), 300) }
        rule.waitForIdle()
        assertTrue(m.draft.value.tuning.warmth > 0.02f)
        rule.onRoot().performTouchInput { doubleClick(centre) }
        rule.waitForIdle()
        assertEquals(0f, m.draft.value.tuning.warmth, 0f)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cropRatioRotateAndReset() {
        val m = openEditor(photo = true)
        click("Adjust")
        click("Crop")
        click("4:5")
        // 4:5 is stored as 0.8.
        assertEquals(0.8f, m.draftCrop.value.ratio, 0f)
        // Only the chosen frame is filled in acid.
        fun filled(frame: String) = rule.onNode(hasText(frame) and hasClickAction()).captureToImage().asAndroidBitmap()
            .let { it.getPixel(it.width / 2, 3) == acid.toArgb() }
        assertEquals(listOf(false, true), listOf("3:4", "4:5").map(::filled))
        click("Rotate 90°")
        assertEquals(90, m.draftCrop.value.rotation)
        click("Reset crop")
        // Reset crop gives the default Crop, rotation included.
        assertEquals(Crop(), m.draftCrop.value)
    }

    @Test
    fun recipesApplyAndExercise() {
        val m = openEditor()
        val dusk = Recipe(name = "Dusk", lookID = "blue-hour", era = 2019)
        rule.runOnIdle { m.repo.saveRecipe(dusk) }
        click("Recipes")
        click("Dusk")
        // Tapping a saved recipe makes the draft equal to it, name and era included.
        assertEquals(dusk, m.draft.value)
        click("Suggest a shooting exercise")
        // The expected hint is for the theme of the first prompt with a blue-hour palette, or
        // Colour if there is none.
        shown(Sparks.hint(Sparks.prompts.find { it.palette == "blue-hour" }?.theme ?: "Colour"))
    }

    @Test
    fun cubeLutSetsAndClearsGrade() {
        val m = openEditor()
        click("Adjust")
        val dir = rule.activity.cacheDir
        val good = File(dir, "good.cube").apply {
            // Eight entries for a 2×2×2 cube: entry i gives bits 0, 1 and 2 of i as r g b, so i =
            // 5 writes 1 0 1.
            writeText("TITLE \"t\"\nLUT_3D_SIZE 2\n" + (0 until 8).joinToString("\n") { "${it and 1} ${it shr 1 and 1} ${it shr 2}" })
        }
        // Declares size 2 but gives one of the eight entries that size needs.
        val bad = File(dir, "bad.cube").apply { writeText("LUT_3D_SIZE 2\n0 0 0\n") }
        fun pick(file: File) {
            // The button's label depends on whether a grade is already set.
            click(if (m.draft.value.grade == null) "Import .cube LUT" else "Replace .cube LUT")
            val activity = shadowOf(rule.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(good)
        await { m.draft.value.grade != null }
        assertEquals(2, m.draft.value.grade!!.dimension)
        val grade = m.draft.value.grade
        pick(bad)
        shown("This file is not a .cube LUT Kachik can read.")
        // A failed import leaves the earlier grade in place.
        assertEquals(grade, m.draft.value.grade)
        click("Remove custom LUT")
        assertNull(m.draft.value.grade)
    }

    @Test
    fun nearbyPalettes() {
        val app = rule.activity.application
        // Location access is granted before the editor opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val m = openEditor()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        fun at(latitude: Double, longitude: Double) {
            manager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
                this.latitude = latitude; this.longitude = longitude
                // Time and elapsed realtime are set to now, so the fix is current.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            click("Nearby")
        }
        // About 20 km north of Lake Pichola, Udaipur.
        at(24.5764 + 20 / 111.2, 73.68)
        click("Lake Pichola · Udaipur, Rajasthan")
        assertEquals("lake-hush", m.draft.value.lookID)
        // 0,0 lies far from every palette, which brings up the 80 km message.
        at(0.0, 0.0)
        shown("No palette is within 80 km. Browse the full atlas.")
    }
}
