/*
 * Drives the sharing screen, opened as review, roll or video, the way a new user would. It checks
 * the screen's effects: preview images, the intents sent, bytes written through the content
 * resolver, saved layouts, preferences and the clipboard. The preview is read by capturing the
 * node described as "Export preview". changes() polls until that capture differs from the one
 * taken before an action, so every choice it wraps must visibly alter the preview. Helpers such as
 * click, until, idle, sent, read, keep and shown come from AppScreenTest.
 */
package com.lanlalor.kachik

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** "Share it your way", opened from review, the roll or a clip, driven as a new user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingTest : AppScreenTest() {
    /** Opens sharing on a styled 400×300 photo, left half red and right half blue. */
    private fun openOnPhoto() {
        // The left half is filled red by eraseColor and the right half, x from 200 to 399, is
        // painted blue. This 400×300 size gives the 4:3 ratio asserted first.
        m.styled.value = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED); for (x in 200 until 400) for (y in 0 until 300) setPixel(x, y, Color.BLUE) }
        m.share("review")
        // Sharing counts as open once the preview can be captured at all.
        until { preview() != null }
    }
    /**
     * runCatching turns "the node is not there yet" into null, so the capture can be polled.
     * Scrolling first brings the preview on screen before it is captured.
     */
    private fun preview() = runCatching { rule.onNodeWithContentDescription("Export preview").performScrollTo().captureToImage().asAndroidBitmap() }.getOrNull()
    /**
     * The field is matched by its label text together with a set-text action, so plain text
     * reading the same label is ignored. settle(2) then allows 100 ms of real time and 200 ms of
     * looper time.
     */
    private fun type(label: String, text: String) { rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(text); settle(2) }
    /** Makes a choice and waits until the preview shows something else. */
    private fun changes(action: () -> Unit): Bitmap { val before = preview()!!; action(); var after: Bitmap? = null; until { preview()?.takeIf { !it.sameAs(before) }?.also { after = it } != null }; return after!! }
    /**
     * Gives null if the bytes are not a decodable image, so the width or pixel read that follows
     * fails.
     */
    private fun jpeg(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test fun previewFollowsTheLayoutChoices() {
        openOnPhoto()
        // The ratio comes from the node's laid-out size, so it follows the layout and not the
        // source bitmap. For the 400×300 photo it is about 1.33, within 0.05 of 4/3.
        val ratio = { rule.onNodeWithContentDescription("Export preview").fetchSemanticsNode().size.let { it.width.toFloat() / it.height } }
        assertEquals(4 / 3f, ratio(), .05f)
        changes { click("Square") }
        assertEquals(1f, ratio(), .05f)
        // Card and Instant set the photo on paper.
        val card = changes { click("Card") }
        // The point sampled is 4 px below the top edge at the centre, which lies in the paper
        // margin. Its channels must be within 20 in total of f4, f1 and e8. For example, a pixel
        // of f0, f0, e8 differs by 4 + 1 + 0 = 5.
        card.getPixel(card.width / 2, 4).let { assertTrue(Math.abs(Color.red(it) - 0xf4) + Math.abs(Color.green(it) - 0xf1) + Math.abs(Color.blue(it) - 0xe8) < 20) }
        changes { click("Instant") }
        changes { click("Soft colour paper") }
        changes { type("Words", "Hello") }
        changes { click("Kachik watermark") }
        changes { click("Date stamp") }
    }

    @Test fun sharePhotoSendsTheComposedJpegAndSaveInsertsIt() {
        val resolver = shadowOf(m.repo.context.contentResolver)
        // The stream is registered before anything is saved, so what the later Save to Photos
        // writes to the first inserted uri is collected in saved.
        val saved = ByteArrayOutputStream().also { resolver.registerOutputStream(firstInsert, it) }
        openOnPhoto()
        // Square together with Small file yields the 960×960 JPEG checked below, both in the
        // shared stream and in the saved one.
        changes { click("Square") }; click("Small file")
        click("Share photo"); idle()
        val send = sent()
        assertEquals(Intent.ACTION_SEND, send.action); assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The photo goes out as a content uri, not as a file path.
        assertEquals("content", uri.scheme)
        jpeg(read(uri)).run { assertEquals(960, width); assertEquals(960, height) }
        click("Save to Photos"); idle()
        assertEquals("image/jpeg", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        jpeg(saved.toByteArray()).run { assertEquals(960, width); assertEquals(960, height) }
    }

    @Test fun twoRollShotsKeepTheirOrder() {
        val a = keep("A", Color.RED); val b = keep("B", Color.BLUE)
        m.selected.value = listOf(a, b); m.share("roll")
        // at(n) waits until a text containing "n of 2" is shown, marking which shot the pager is
        // on.
        val at = { n: Int -> until { rule.onAllNodesWithText("$n of 2", substring = true).fetchSemanticsNodes().isNotEmpty() } }
        at(1); click("Next"); at(2)
        // Moving the second shot earlier swaps the selection, and the pager follows the moved shot
        // to position 1. Moving it later reverses both.
        click("Move earlier"); at(1); assertEquals(listOf(b, a), m.selected.value)
        click("Move later"); at(2); assertEquals(listOf(a, b), m.selected.value)
        click("Previous"); at(1)
        click("Share 2 photos"); idle()
        val send = sent()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val photos = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { jpeg(read(it)) }
        // Each shared photo is classed by whether red or blue dominates at its centre. This
        // survives JPEG loss and proves the send order is a, then b.
        assertEquals(listOf(Color.RED, Color.BLUE), photos.map { p -> p.getPixel(p.width / 2, p.height / 2).let { if (Color.red(it) > Color.blue(it)) Color.RED else Color.BLUE } })
    }

    @Test fun sharingLayoutsSavePickAndDelete() {
        openOnPhoto()
        click("Save sharing layout")
        until { shown("Name layout") }
        // The field is restricted to one inside a dialog, so the screen's other text fields, such
        // as Words and Mood, are not matched.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Mine"); settle(2)
        clickInDialog("Save"); idle()
        assertEquals(listOf(ShareLayout("Mine")), m.repo.layouts.value)
        // Picking the saved layout brings its settings back, which offers its delete.
        changes { click("Square") }; assertFalse(shown("Delete this sharing layout"))
        click("Mine"); click("Delete this sharing layout"); clickInDialog("Delete"); idle()
        assertTrue(m.repo.layouts.value.isEmpty())
        // Only the twelve newest names are kept.
        for (i in 1..13) saveLayout(m, ShareLayout(""), "n$i", "")
        // Thirteen layouts are saved, the oldest one, n1, is dropped, and n2 to n13 remain in
        // saving order.
        assertEquals((2..13).map { "n$it" }, m.repo.layouts.value.map { it.name })
    }

    @Test fun rememberDefaultsWritesBothPreferences() {
        openOnPhoto()
        click("Kachik watermark"); click("Remember watermark and date defaults")
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the assertion.
        assertFalse(m.repo.prefs.getBoolean("watermark", true)); assertTrue(m.repo.prefs.getBoolean("stamp", false))
    }

    @Test fun offlineCaptionFromRecipeAndMoodIsCopied() {
        openOnPhoto()
        val recipe = m.recipe.value
        click("Suggest a caption")
        // With no mood given, the caption starts with the catalogue's name for the recipe's era.
        val year = Catalogue.years.first { it.year == recipe.era }.name
        until { rule.onAllNodes(hasText("$year · ${recipe.summary()}")).fetchSemanticsNodes().isNotEmpty() }
        type("Mood", "sunday slow")
        click("Suggest a caption")
        // Once a mood is given, it replaces the year with its first letter capitalised: "sunday
        // slow" becomes "Sunday slow".
        val caption = "Sunday slow · ${recipe.summary()}"
        until { rule.onAllNodes(hasText(caption)).fetchSemanticsNodes().isNotEmpty() }
        click("Copy caption")
        assertEquals(caption, rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun videoShareSendsTheClipAlone() {
        m.videoFile = File(rule.activity.cacheDir, "clip.mp4").apply { writeText("clip") }
        m.share("video")
        until { shown("Share clip") }
        // A clip has no export preview and no image-copy action.
        assertTrue(rule.onAllNodesWithContentDescription("Export preview").fetchSemanticsNodes().isEmpty() && !shown("Copy images"))
        click("Share clip"); idle()
        val send = sent()
        assertEquals(Intent.ACTION_SEND, send.action); assertEquals("video/mp4", send.type)
        // The sent stream must carry the file's exact contents, "clip".
        assertEquals("clip", String(streamOf(send)))
    }
}
