/*
 * Drives the optional on-device suggestion features and the Sparks daily reference through the
 * real MainActivity under Robolectric, checking both what the screens show and the preferences and
 * model calls behind them. Each test reaches AppModel through ViewModelProvider on the rule's
 * activity, so it gets the same instance the screens use. open() passes through the camera screen
 * before the target, so the target is composed afresh. Tests that need the model call
 * m.ai.download directly. The reference test swaps the JVM-wide ProxySelector and restores it in
 * finally, so later tests see the default again.
 */
package com.lanlalor.kachik

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.genai.prompt.OnDeviceModel
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The optional on-device AI (through the ML Kit stand-in) and Sparks' daily reference, as a user meets them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: every read asks the provider, which hands back the activity's
     * existing AppModel, so it can only be used once the rule has launched the activity.
     */
    private val m get() = ViewModelProvider(rule.activity)[AppModel::class.java]

    // The stand-in's model and the preferences outlive a test: each starts on a phone without the
    // model, with default settings.
    @Before fun fresh() { OnDeviceModel.status = 1; m.repo.prefs.edit().clear().commit() }

    private fun open(screen: String) {
        // The intro shows the text kachik; screen changes are made only after no node shows it.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("kachik").fetchSemanticsNodes().isEmpty() }
        // Setting camera first, in its own idle pass, makes the value change even when [screen] is
        // already current, so the target is left and entered again; the settings test relies on
        // this to see its labels start over.
        rule.runOnIdle { m.screen.value = "camera" }
        rule.runOnIdle { m.screen.value = screen }
    }
    /**
     * performScrollTo lets taps reach rows below the fold; the lookup fails if the text matches no
     * node or several.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(5_000) { shown(text) }
    /**
     * Finds the one editable field whose text includes Caption, its label, and returns the field's
     * current content from EditableText; it fails if zero or several fields match.
     */
    private fun caption() = rule.onNode(hasSetTextAction() and hasText("Caption")).fetchSemanticsNode().config[SemanticsProperties.EditableText].text
    /** Switches AI on as the Settings switch does: it writes the "ai" preference. */
    private fun aiOn() = m.repo.prefs.edit().putBoolean("ai", true).apply()

    @Test fun settingsCheckDownloadAndCheckAgain() {
        open("settings")
        tap("Gemini Nano suggestions")
        // The switch tap alone must have written the ai preference as true; false is the default
        // read here.
        assertTrue(m.repo.prefs.getBoolean("ai", false))
        tap("Check Gemini availability"); waitFor("Model download available")
        tap("Download on-device model"); waitFor("Ready on this phone")
        // Once ready, the download action is gone from the tree, not merely disabled.
        rule.onNodeWithText("Download on-device model").assertDoesNotExist()
        // Coming back starts from "Check availability"; the check now finds the model.
        open("settings"); waitFor("Check availability")
        tap("Check Gemini availability"); waitFor("Ready on this phone")
    }

    @Test fun downloadReportsProgressThenReady() {
        val reports = mutableListOf<String>()
        // runBlocking returns only when download finishes, so reports then holds every message in
        // order.
        runBlocking { m.ai.download { reports += it } }
        assertEquals("Preparing Gemini Nano…", reports.first())
        // Every report between the first and the last must read as a whole number of megabytes,
        // and size > 2 demands at least one of them; for example [Preparing…, Downloading: 3 MB,
        // Ready…] passes, while two entries fail. The list itself is the failure message.
        assertTrue(reports.toString(), reports.drop(1).dropLast(1).all { Regex("Downloading: \\d+ MB").matches(it) } && reports.size > 2)
        assertEquals("Ready on this phone", reports.last())
    }

    @Test fun aiOnSuggestsFromTheModelOnceDownloaded() {
        aiOn()
        // The expected fallback is offlineCaption of the recipe in force with an empty second
        // argument, taken before sharing.
        val offline = offlineCaption(m.recipe.value, "")
        rule.runOnIdle { m.share("camera") }
        // Before the download the model fails, and the offline caption stands in.
        tap("Suggest a caption"); rule.waitUntil(5_000) { caption() == offline }
        runBlocking { m.ai.download {} }
        // Any text other than the offline caption shows that the model's answer replaced it.
        tap("Suggest a caption"); rule.waitUntil(5_000) { caption() != offline }
        assertTrue(caption().isNotBlank())
        open("sparks")
        // The expected exercise is asked of the model directly with the same recipe, so this
        // relies on coach giving the same text for the same input.
        val exercise = runBlocking { m.ai.coach(m.recipe.value) }
        tap("Suggest a camera exercise"); waitFor(exercise)
    }

    @Test fun aiOnWithoutTheModelPointsToTheOfflinePrompts() {
        aiOn(); open("sparks")
        // With ai on but no download since fresh(), the exercise button is shown and answers with
        // the pointer to the offline prompts.
        tap("Suggest a camera exercise"); waitFor("Gemini Nano is not available. Try the offline Sparks prompts.")
    }

    @Test fun aiOffGivesTheOfflineCaptionAndHints() {
        // The model is downloaded, but the ai preference is left at its cleared default, so
        // captions and Sparks must still take the offline path.
        runBlocking { m.ai.download {} }
        rule.runOnIdle { m.share("camera") }
        tap("Suggest a caption"); rule.waitUntil(5_000) { caption() == offlineCaption(m.recipe.value, "") }
        open("sparks")
        rule.onNodeWithText(Sparks.hint("Reflection")).assertExists()
        // With ai off, the exercise button is absent, not just disabled.
        rule.onNodeWithText("Suggest a camera exercise").assertDoesNotExist()
    }

    @Test fun sparksShowsACachedReferenceForAWeek() {
        val cache = rule.activity.cacheDir
        // Rewrites the cached record with a time stamp ageHours back at 3,600,000 ms per hour, so
        // 48 gives a stamp two days old; the image file beside it is left as it is.
        fun cached(ageHours: Long) = File(cache, "spark-reference.json").writeText(Codec.json.encodeToString(Reference(
            "2026-01-01", "Harbour at dawn.jpg", "https://upload.wikimedia.org/h.jpg", "https://commons.wikimedia.org/wiki/File:Harbour_at_dawn.jpg",
            "A. Painter", "CC BY-SA 4.0", "https://creativecommons.org/licenses/by-sa/4.0", System.currentTimeMillis() - ageHours * 3_600_000)))
        // An 8×8 JPEG as the cached picture, so the screen has an image to draw under the title's
        // content description.
        File(cache, "spark-reference.jpg").outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // fresh() cleared every preference, so onlineSparks is set here before the screen opens.
        m.repo.prefs.edit().putBoolean("onlineSparks", true).apply()
        // Every request goes to a closed local port, so it fails at once; the hosts asked for are kept.
        val port = ServerSocket(0).use { it.localPort }
        val asked = Collections.synchronizedList(mutableListOf<String>())
        val before = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Each select call records the URI's host before it hands out the dead proxy, so asked
            // lists connection attempts by host.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))).also { asked += uri.host }
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            cached(2)
            open("sparks"); waitFor("Harbour at dawn.jpg")
            // A two-hour-old copy is shown as it is, and no request is made at all.
            assertTrue(asked.isEmpty())
            rule.onNodeWithText("A. Painter · CC BY-SA 4.0").assertExists()
            rule.onNodeWithContentDescription("Harbour at dawn.jpg").assertExists()
            tap("Source page ↗")
            // nextStartedActivity returns, and removes, the intent the Source page tap started.
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://commons.wikimedia.org/wiki/File:Harbour_at_dawn.jpg", intent.action to intent.dataString)
            // Two days old: the request fails and the week-old copy is still shown.
            cached(48)
            open("sparks"); waitFor("Harbour at dawn.jpg")
            // Only the page host was asked for; the image URL in the record was not fetched.
            assertEquals(setOf("commons.wikimedia.org"), asked.toSet())
            // Eight days old: the request fails and nothing is shown.
            cached(8 * 24)
            val requests = asked.size
            // A count past the earlier total shows that a new attempt began; the short sleep and
            // the idle wait then let its failure reach the screen before the heading is checked.
            open("sparks"); rule.waitUntil(5_000) { asked.size > requests }
            Thread.sleep(300); rule.waitForIdle()
            rule.onNodeWithText("Daily reference").assertDoesNotExist()
        } finally { ProxySelector.setDefault(before) }
    }
}
