/*
 * Drives the review and video screens by tapping their own buttons, then checks the results in
 * four places: the model's flows, the repository's files, the roll's index.json on disk, and the
 * inserts recorded by Robolectric's content resolver. The rule chain built by Picking.around runs
 * the compose rule with the camera allowed. started() hands back the model once the activity is
 * up. Every step that keeps, discards or imports waits for busy to clear before the test reads the
 * repository, so each assertion sees finished work.
 */
package com.lanlalor.kachik

import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Review and video: keeping, discarding, reopening and saving, through the screens' own buttons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    /**
     * This is not a rule by itself: it is passed to Picking.around, and only the chain that call
     * returns is registered with JUnit.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = Picking.around(compose) { allowCamera() }

    private fun started() = with(Picking) { compose.started() }

    private fun waitFor(what: String, done: () -> Boolean) = with(Picking) { compose.waitReal(what, done) }
    /**
     * Waiting for idle after the click lets the next line see the recomposed screen and any model
     * change the click made on the main thread.
     */
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }

    /** Imports a photo from the camera screen and waits for its review. */
    private fun AppModel.review(name: String, colour: Int, width: Int, height: Int): File {
        // The uri's path is a real file, which the caller returns so the stored original can be
        // compared with it byte for byte.
        val uri = Picking.photo(name, colour, width, height)
        with(Picking) { compose.importPhoto(uri) }
        // Both conditions are required, because the tests press review buttons and read model
        // state right after this, and that state must not be in the middle of an import.
        waitFor("review of $name") { screen.value == "review" && !busy.value }
        return File(uri.path!!)
    }

    /**
     * Decodes the roll's index.json from the app's files directory with the app's own Codec, so
     * the tests check what was written to disk and not only the in-memory shots flow.
     */
    private fun AppModel.index() = Codec.json.decodeFromString<List<Shot>>(File(repo.context.filesDir, "roll/index.json").readText())

    @Test
    fun keepTheFirstDiscardTheSecond() {
        val m = started()
        val first = m.review("first", Color.RED, 64, 48)
        click("Keep and start again")
        waitFor("the camera") { m.screen.value == "camera" && !m.busy.value }
        m.review("second", Color.BLUE, 48, 64)
        click("Discard")
        assertEquals("camera", m.screen.value)

        // single() fails unless exactly one shot exists, which proves the discarded second photo
        // was never filed.
        val shot = m.repo.shots.value.single()
        assertEquals(listOf(shot), m.index())
        assertArrayEquals(first.readBytes(), m.repo.original(shot).readBytes())
        assertNotNull(BitmapFactory.decodeFile(m.repo.rendered(shot).path))
        compose.onNodeWithContentDescription("Your roll").performClick()
        // Exactly one tile carries the kept recipe's name as its content description.
        waitFor("the roll's tile") { compose.onAllNodesWithContentDescription(shot.recipe.name).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun keepFilesAPhotoOnceAndAnOpenedShotIsNotFiledAgain() {
        val m = started()
        m.review("once", Color.GREEN, 64, 48)
        // Three keeps of one photo: two back to back before busy can clear, then one more after.
        // The single() below proves the photo was filed only once.
        click("Keep")
        click("Keep")
        waitFor("the keep") { !m.busy.value }
        click("Keep")
        waitFor("the second keep") { !m.busy.value }
        val shot = m.repo.shots.value.single()

        // The "Kept" snackbar lies over the bottom buttons until it goes.
        compose.mainClock.advanceTimeBy(10_000)
        click("Discard")
        compose.onNodeWithContentDescription("Your roll").performClick()
        waitFor("the roll's tile") { compose.onAllNodesWithContentDescription(shot.recipe.name).fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription(shot.recipe.name).performClick()
        waitFor("the kept shot") { m.screen.value == "review" && !m.busy.value }
        // Opening a tile from the roll makes that shot current, so the next Keep acts on a shot
        // that is already filed.
        assertEquals(shot, m.current.value)
        click("Keep")
        waitFor("keep") { !m.busy.value }
        assertEquals(listOf(shot), m.repo.shots.value)
        assertEquals(listOf(shot), m.index())
    }

    @Test
    fun saveToPhotosInsertsAnImage() {
        val m = started()
        m.review("save", Color.YELLOW, 64, 48)
        click("Save to Photos")
        waitFor("the message") { compose.onAllNodesWithText("Saved to Photos.").fetchSemanticsNodes().isNotEmpty() }
        // Robolectric's shadow resolver records every insert, and single() fails on zero inserts
        // or more than one.
        val insert = shadowOf(m.repo.context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }

    @Test
    fun aKeptClipIsInTheRollAsAVideo() {
        val m = started()
        // MediaRecorder writes nothing here: the recorded clip is put in place and delivered as the engine does.
        val clip = File(m.repo.context.cacheDir, "clip-1.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // The !! throws if the model has not installed its callback, and the call runs on the UI
        // thread.
        compose.runOnUiThread { m.engine.onVideo!!(Result.success(clip)) }
        compose.waitForIdle()
        assertEquals("video", m.screen.value)
        compose.onNodeWithText("Your clip").assertExists()
        click("Keep")
        waitFor("the keep") { !m.busy.value }

        val shot = m.repo.shots.value.single()
        assertTrue(shot.video)
        assertEquals(listOf(shot), m.index())
        // The filed original keeps the clip's mp4 extension rather than being stored as a photo.
        assertEquals("mp4", m.repo.original(shot).extension)
        assertArrayEquals(clip.readBytes(), m.repo.original(shot).readBytes())
    }
}
