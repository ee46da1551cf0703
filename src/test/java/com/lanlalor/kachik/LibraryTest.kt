/*
 * Drives MainActivity under Robolectric with native graphics, through an abstract base that gives
 * each test a fresh host, waits past the intro and offers polling, clicking and share-reading
 * helpers. The tests seed shots and recipes straight through the AppModel's repository and switch
 * screens by setting m.screen. They then act on the Compose tree as a user would and check the
 * model, the files written and the intents started. Order matters: the fresh rule runs before the
 * activity rule launches MainActivity, and start warms the bitmap decoder on the main thread
 * before any worker uses it. Pickers and share sheets are answered or read through Robolectric
 * shadows of the activity.
 */
package com.lanlalor.kachik

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * MainActivity, past its intro, with the helpers the roll, recipes and sharing tests share. Each
 * test gets its own AppModel on its own Application: lifecycle keeps the first Application it sees
 * in a static AndroidViewModelFactory, and FileProvider keeps the first data directory's paths,
 * so both are cleared first (else later tests would write into the first test's data directory).
 */
abstract class AppScreenTest {
    /**
     * Rule order 0 wraps the activity rule (order 1), so freshHost has run before MainActivity and
     * its AppModel are created.
     */
    @get:Rule(order = 0) val fresh = TestRule { base, _ ->
        object : Statement() {
            // The reset runs inside the statement, once per test, before the wrapped rules and the
            // test body evaluate.
            override fun evaluate() {
                freshHost()
                base.evaluate()
            }
        }
    }
    /**
     * Launches MainActivity for each test; its mainClock is the virtual clock that until advances.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set in start from the activity's own ViewModelProvider, so it is the same AppModel instance
     * the screens read and write.
     */
    lateinit var m: AppModel

    @Before fun start() {
        m = ViewModelProvider(rule.activity)[AppModel::class.java]
        // The host's native decoder must first run on the main thread: its first use on a worker
        // thread aborts the JVM ("JniConstants: Class not found: java/nio/FloatBuffer").
        m.repo.bitmap(File(rule.activity.cacheDir, "warm.png").also { f -> f.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } })
        // The intro is over once no node shows the text "kachik"; every test starts from the
        // screen after it.
        until { !shown("kachik") }
    }

    /**
     * Polls up to 150 times, advancing the main clock 100 ms and settling once between tries, so a
     * condition gets about 15 s of virtual time. Example: true on the third try, it returns after
     * 200 ms have been advanced. On final failure the assertion message carries the printed
     * semantics tree of every root.
     */
    fun until(what: () -> Boolean) {
        repeat(150) { if (what()) return; rule.mainClock.advanceTimeBy(100); settle(1) }
        assertTrue("condition never met; on screen: " + rule.onAllNodes(isRoot()).printToString(99), what())
    }
    /**
     * onAllNodesWithText matches the whole text by default, so "Share" does not match "Share its
     * recipe file".
     */
    fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    fun click(text: String) = click(hasText(text))
    /**
     * Confining the match to a dialog keeps a confirm button apart from a screen button with the
     * same label beneath it.
     */
    fun clickInDialog(text: String) = click(hasText(text) and hasAnyAncestor(isDialog()))
    /** Scrolls the node into view (and first the row holding it, if that scrolls too), then taps it. */
    fun click(node: SemanticsMatcher) {
        // Waits for the node first, so a click right after a screen change does not fail before
        // recomposition.
        until { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // Only scrollable containers that sit inside another scrollable and hold the node, such as
        // a horizontal row in a vertical list, are scrolled here.
        val rows = rule.onAllNodes(hasScrollAction() and hasAnyDescendant(node) and hasAnyAncestor(hasScrollAction()))
        rows.fetchSemanticsNodes().indices.forEach { rows[it].performScrollTo() }
        // performScrollTo fails on a node with no scrollable ancestor, so the node itself is
        // scrolled only when it lies in one.
        val inList = rule.onAllNodes(node and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        // onNode needs exactly one match, so a matcher that hits two nodes makes the click throw.
        rule.onNode(node).apply { if (inList) performScrollTo() }.performClick(); settle(2)
    }
    /**
     * Used after actions that start background work; it returns once the model's busy flag is
     * false.
     */
    fun idle() = until { !m.busy.value }
    /**
     * Fills a 64×48 bitmap with one colour and keeps it as both bitmaps, with a recipe named name
     * and the default Crop. The tests then find its roll tile by that name.
     */
    fun keep(name: String, colour: Int): Shot {
        val b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        return m.repo.keep(b, b, Recipe(name = name), Crop())
    }
    /** The intent the last share sheet was asked to send. */
    fun sent(): Intent = generateSequence { shadowOf(rule.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        ?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: error("nothing sent; on screen: " + rule.onAllNodes(isRoot()).printToString(99).lines().filter { "Text =" in it }.joinToString(" "))
    /**
     * Reads the whole stream behind a content or file Uri; the !! fails the test if the resolver
     * opens nothing.
     */
    fun read(uri: Uri) = rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    /** The host serves a test's first MediaStore insert as …/media/1. */
    val firstInsert: Uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")
    /**
     * Reads the bytes behind a share intent's EXTRA_STREAM Uri.
     */
    fun streamOf(i: Intent) = read(i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)
}

/** The roll, the recipes screen and the recipe scanner, driven as a new user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryTest : AppScreenTest() {
    /**
     * Encodes text as a 400×400 QR matrix and paints each module black or white, so image tests
     * get a clean, decodable code.
     */
    private fun qr(text: String) = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400).let { q ->
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { for (y in 0 until 400) for (x in 0 until 400) setPixel(x, y, if (q[x, y]) Color.BLACK else Color.WHITE) }
    }
    /**
     * Copies the pixels into an int array and decodes them with ZXing through a luminance source
     * and HybridBinarizer, returning the code's text.
     */
    private fun readQr(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .let { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, it)))).text }
    /**
     * Builds a recipe link: the recipe's JSON, URL-safe Base64 without line wraps or padding,
     * after "data=".
     */
    private fun link(r: Recipe) = "kachik://recipe/v1?data=" + Base64.encodeToString(Codec.json.encodeToString(Recipe.serializer(), r).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    /**
     * Writes the file in the cache directory through the callback and returns its file Uri.
     */
    private fun file(name: String, write: (File) -> Unit) = Uri.fromFile(File(rule.activity.cacheDir, name).also(write))
    /** Answers the picker the screen just opened, as the system would. */
    private fun pick(uri: Uri) {
        // The screen's launcher started an activity for result; its request code routes the answer
        // back to that launcher.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Dispatching RESULT_OK with the Uri as data through the registry stands in for the system
        // picker's reply.
        rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        settle(2)
    }

    /**
     * Shots are kept A, B, C in that order, so C is the newest.
     */
    @Test fun rollShowsNewestFirstAndSelectsInTapOrder() {
        val a = keep("A", Color.RED); keep("B", Color.GREEN); val c = keep("C", Color.BLUE)
        m.screen.value = "roll"
        until { listOf("A", "B", "C").all { rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() } }
        val (ta, tb, tc) = listOf("A", "B", "C").map { rule.onNodeWithContentDescription(it).fetchSemanticsNode().boundsInRoot }
        // Newest first: C and B share the top row with C to the left, and A, the oldest, lies on a
        // lower row.
        assertTrue(tc.top == tb.top && tc.left < tb.left && ta.top > tc.top)
        click("Select")
        // Selecting C then A must keep tap order, not roll order; the badges read 1 for C and 2
        // for A.
        rule.onNodeWithContentDescription("C").performClick(); rule.onNodeWithContentDescription("A").performClick(); settle(2)
        assertEquals(listOf(c, a), m.selected.value)
        rule.onNodeWithContentDescription("C").assert(hasText("1"))
        rule.onNodeWithContentDescription("A").assert(hasText("2"))
        assertTrue(shown("2 selected, in this order"))
        // Five entries, all c, only raise the count past the card's limit; Build card must then be
        // disabled.
        m.selected.value = List(5) { c }; settle(2) // five selected
        rule.onNodeWithText("Build card").assertIsNotEnabled()
        m.selected.value = listOf(c, a); settle(2)
        // Sharing carries the selection and its order to the share screen and records "roll" as
        // where it came from.
        click("Share")
        assertEquals("share", m.screen.value); assertEquals("roll", m.shareFrom); assertEquals(listOf(c, a), m.selected.value)
    }

    @Test fun removeDeletesTheEntryAndItsFiles() {
        val a = keep("A", Color.RED); keep("B", Color.GREEN)
        m.screen.value = "roll"
        until { rule.onAllNodesWithContentDescription("A").fetchSemanticsNodes().isNotEmpty() }
        // The tile carries the content description; its clickable child opens the dialog that
        // holds Remove.
        rule.onNodeWithContentDescription("A").onChildren().filterToOne(hasClickAction()).performClick()
        clickInDialog("Remove"); idle()
        assertEquals(listOf("B"), m.repo.shots.value.map { it.recipe.name })
        // Removal deletes both the original and the rendered file, not only the list entry.
        assertFalse(m.repo.original(a).exists() || m.repo.rendered(a).exists())
    }

    @Test fun batchStyleAddsOneNewShotPerSelected() {
        val a = keep("A", Color.RED); val b = keep("B", Color.GREEN)
        m.screen.value = "roll"
        until { shown("Select") }
        click("Select"); m.selected.value = listOf(a, b); settle(2)
        click("Batch style"); clickInDialog("Copy style"); idle()
        // Removing the two sources from the shot list leaves just the shots the batch added.
        val added = m.repo.shots.value - setOf(a, b)
        assertEquals(2, added.size)
        assertTrue(added.all { it.recipe == m.recipe.value })
        // Compared as sets of byte lists, the new originals equal the sources' originals, so each
        // source's original was copied once.
        assertEquals(setOf(a, b).map { m.repo.original(it).readBytes().toList() }.toSet(), added.map { m.repo.original(it).readBytes().toList() }.toSet())
        // The sources stay in place alongside the copies.
        assertTrue(m.repo.original(a).exists() && m.repo.rendered(b).exists())
    }

    @Test fun buildCardSavesOneJpegInSelectionOrder() {
        val a = keep("A", Color.RED); val c = keep("C", Color.BLUE)
        val resolver = shadowOf(m.repo.context.contentResolver)
        // The output stream is registered for the first insert's Uri before saving, so the JPEG
        // written through MediaStore lands in saved.
        val saved = ByteArrayOutputStream().also { resolver.registerOutputStream(firstInsert, it) }
        m.screen.value = "roll"
        until { shown("Select") }
        click("Select"); m.selected.value = listOf(c, a); settle(2)
        click("Build card"); clickInDialog("Save"); idle()
        // Exactly one MediaStore insert, so the card is a single image and not one file per shot.
        assertEquals(1, resolver.insertStatements.size)
        assertEquals("image/jpeg", resolver.insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        val card = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())
        assertEquals(1080, card.width); assertEquals(1080, card.height)
        // Grid of two: the first selected fills the left slot, the second the right.
        assertTrue(Color.blue(card.getPixel(284, 444)) > 200 && Color.red(card.getPixel(284, 444)) < 50)
        // At (784, 444) in the right half the pixel is red, from A, the second selected.
        assertTrue(Color.red(card.getPixel(784, 444)) > 200 && Color.blue(card.getPixel(784, 444)) < 50)
    }

    @Test fun previewAndDeleteARecipe() {
        val r = Recipe(name = "Dusk", era = 2006)
        m.repo.saveRecipe(r)
        m.screen.value = "recipes"
        // Preview opens the editor with the saved recipe as the draft.
        click("Preview this recipe")
        assertEquals("editor", m.screen.value); assertEquals(r, m.draft.value)
        m.screen.value = "recipes"
        // The first Delete is the screen's button, the second the dialog's confirmation.
        click("Delete"); clickInDialog("Delete"); idle()
        assertTrue(m.repo.recipes.value.isEmpty())
        until { shown("Dusk was deleted. Shared files remain where you sent them.") }
    }

    @Test fun qrHoldsTheRecipeLinkAndItsFilesAreWritten() {
        val r = Recipe(name = "Dusk")
        m.repo.saveRecipe(r)
        m.screen.value = "recipes"
        // Saving the QR also starts a share sheet; its PNG is read back below.
        click("QR"); clickInDialog("Save QR to Photos"); idle()
        val qrShare = sent()
        assertEquals("image/png", qrShare.type)
        val png = streamOf(qrShare)
        // Decoding the PNG's QR and then its link must give back the saved recipe unchanged.
        assertEquals(r, Codec.decodeLink(readQr(BitmapFactory.decodeByteArray(png, 0, png.size))))
        // Closes the QR dialog through its own Close button so the screen's Share can be reached.
        rule.onNode(hasText("Close") and hasAnyAncestor(isDialog())).performClick(); settle(2)
        click("Share"); idle()
        val recipeShare = sent()
        assertEquals("application/json", recipeShare.type)
        // The shared file is the recipe's JSON, and Codec.decode reads it back to the same recipe.
        assertEquals(r, Codec.decode(String(streamOf(recipeShare))))
        // A recipe whose JSON passes 1400 bytes gets a message instead of a code.
        m.repo.saveRecipe(Recipe(name = "Cube", grade = Grade(4, List(192) { .123456f })))
        until { shown("Cube") }
        // The second QR button on screen belongs to Cube, with Dusk's row listed first.
        rule.onAllNodesWithText("QR")[1].performScrollTo().performClick(); settle(2)
        until { shown("This recipe is too large for a QR. Share its recipe file.") }
        // No code is offered for the oversized recipe.
        assertFalse(shown("Make QR"))
    }

    @Test fun importReadsARecipeFileOrALink() {
        val r = Recipe(name = "Found", era = 2006)
        m.screen.value = "recipes"
        click("Import recipe")
        // A file of recipe JSON is accepted, saved to the recipe list and opened in the editor.
        pick(file("found.kachikrecipe") { it.writeText(Codec.json.encodeToString(Recipe.serializer(), r)) })
        clickInDialog("Use this style"); idle()
        assertEquals(listOf(r), m.repo.recipes.value)
        assertEquals("editor", m.screen.value); assertEquals(r, m.draft.value)
        m.screen.value = "recipes"
        val linked = r.copy(name = "Linked")
        click("Import recipe")
        // A text file holding a recipe link is read the same way and opens the linked recipe.
        pick(file("link.txt") { it.writeText(link(linked)) })
        clickInDialog("Use this style"); idle()
        assertEquals(linked, m.draft.value)
    }

    @Test fun scanQrImageReadsTheLinkOrSaysNoCode() {
        val r = Recipe(name = "Seen", era = 2006)
        m.screen.value = "recipes"
        click("Scan QR image")
        // A PNG of a QR that holds the link is decoded from the image into the draft.
        pick(file("qr.png") { f -> f.outputStream().use { qr(link(r)).compress(Bitmap.CompressFormat.PNG, 100, it) } })
        clickInDialog("Use this style"); idle()
        assertEquals(r, m.draft.value)
        m.screen.value = "recipes"
        click("Scan QR image")
        // A plain white image holds no code, so the screen reports that instead of opening
        // anything.
        pick(file("blank.png") { f -> f.outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        until { shown("No Kachik code found in this image.") }
    }

    @Test fun scannerOffersARecipeFromABurstFrame() {
        val r = Recipe(name = "Seen", era = 2006)
        m.screen.value = "scanner"
        // No camera frames flow here, so a snapshot is put in the scanner engine's burst buffer as
        // its camera worker does. The engine is the one its live view's listener belongs to.
        val engines = { textureViews(rule.activity.window.decorView).map { v -> v.surfaceTextureListener!!.let { it.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(it) as CameraEngine } } }
        // The scanner runs its own engine, distinct from the model's camera engine; this waits
        // until it exists.
        until { engines().any { it !== m.engine } }
        val engine = engines().first { it !== m.engine }
        @Suppress("UNCHECKED_CAST")
        val frames = CameraEngine::class.java.getDeclaredField("frames").apply { isAccessible = true }.get(engine) as FrameBuffer<ByteArray>
        val jpeg = ByteArrayOutputStream().also { qr(link(r)).compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
        // A new frame stamped now, with sharpness 1.0 and the QR JPEG, is added on every poll. The
        // buffer therefore always holds a recent frame until the scanner offers "Use this".
        until { frames.add(TimedFrame(SystemClock.elapsedRealtime(), 1.0, jpeg)); shown("Use this") }
        clickInDialog("Use this")
        // Accepting the offer opens the editor with the scanned recipe as the draft.
        assertEquals("editor", m.screen.value); assertEquals(r, m.draft.value)
    }

    /**
     * Depth-first over the view tree; a view that is neither a TextureView nor a ViewGroup
     * contributes nothing.
     */
    private fun textureViews(v: View): List<TextureView> = if (v is TextureView) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textureViews(g.getChildAt(it)) } } ?: emptyList()
}
