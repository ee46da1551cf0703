/*
 * Launches MainActivity through ActivityScenario and reaches its compose content with an empty
 * compose rule. It fetches the activity's AppModel from a ViewModelProvider and waits for the
 * intro title to disappear. Tests then move between screens by setting screen directly and press
 * back through the activity's dispatcher. They toggle settings and read the SharedPreferences and
 * window they change, catch started intents with the shadow application, and open recipe links
 * whose data is JSON in URL-safe Base64. Each start clears shared statics first, so a launch never
 * sees an earlier test's Application.
 */
package com.lanlalor.kachik

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Base64
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The shell: KachikApp's screens and back, messages, settings and recipe links, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    /**
     * The rule is empty because ActivityScenario launches the activity and the rule only attaches
     * to whatever compose content exists.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts MainActivity (with [link] as its data) and waits for the intro to end. */
    private fun start(link: String? = null): AppModel {
        // JUnit builds a new instance for every test, so this runs on a test's first start only. A
        // second start in the same test keeps the camera already registered.
        if (!::scenario.isInitialized) allowCamera()
        freshHost()
        // With no link, setData(null) launches a plain start.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).setData(link?.let(Uri::parse)))
        lateinit var m: AppModel
        // A ViewModelProvider on the activity returns the same AppModel the activity itself uses.
        scenario.onActivity { m = ViewModelProvider(it)[AppModel::class.java] }
        // The app counts as started once no node reads "kachik", which is allowed up to five
        // seconds.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("kachik").fetchSemanticsNodes().isEmpty() }
        return m
    }

    /**
     * This closes the most recent scenario, since a test that starts twice reassigns it.
     */
    @After fun close() = scenario.close()

    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    @Test
    fun everyScreenOpensAndBackReturns() {
        val m = start()
        assertEquals("camera", m.screen.value)
        rule.onNodeWithText("Shoot").assertExists()
        // Each screen, a sign that it shows, and where back goes from it.
        val sign = mapOf("camera" to "Shoot", "review" to "Your photo", "video" to "Your clip", "editor" to "Library",
            "share" to "Share it your way", "settings" to "Settings", "recipes" to "Your recipes", "scanner" to "Scan a recipe",
            "roll" to "Your private roll", "sparks" to "Kachik Sparks")
        // Each pair gives a screen and where back should lead from it. For example, scanner
        // returns to recipes and share returns to review.
        listOf("review" to "camera", "video" to "camera", "editor" to "camera", "share" to "review", "settings" to "camera",
            "recipes" to "editor", "scanner" to "recipes", "roll" to "camera", "sparks" to "camera").forEach { (screen, after) ->
            m.screen.value = screen
            rule.waitForIdle()
            rule.onNodeWithText(sign.getValue(screen)).assertExists()
            back()
            assertEquals("back from $screen", after, m.screen.value)
            rule.onNodeWithText(sign.getValue(after)).assertExists()
            // Resetting to the camera screen starts every pair from the same place.
            m.screen.value = "camera"
        }
    }

    @Test
    fun settingsWriteTheirPreferencesAndActionsStartTheirIntents() {
        val m = start()
        m.settings("camera")
        rule.waitForIdle()
        val prefs = m.repo.prefs
        lateinit var window: android.view.Window
        scenario.onActivity { window = it.window }
        // Each switch, its key and its default (+ on, - off).
        listOf("-grid Grid", "-flash Flash", "-horizon Horizon level", "+suggestions Quiet colour suggestions", "-sound Video sound",
            "+haptics Editing haptics", "+accurate Accurate colours", "+smooth Adaptive smoothness", "+watermark Kachik watermark",
            "+stamp Date stamp on exports", "+editingTips Editing tips", "+sparks Show Sparks", "-onlineSparks Daily reference photographs",
            "-ai Gemini Nano suggestions").forEach {
            // The key is the text between the sign and the first space: "-grid Grid" gives grid.
            val key = it.substring(1).substringBefore(' ')
            // The refresh rate is set to 30 before the smoothness switch is touched, so the 60
            // checked later must have been written by the app.
            if (key == "smooth") window.attributes = window.attributes.apply { preferredRefreshRate = 30f }
            rule.onNodeWithText(it.substringAfter(' ')).performScrollTo().performClick()
            // One click flips a switch from its default. "-grid" must read true afterwards and
            // "+watermark" false. The default passed to getBoolean is the switch's own default, so
            // a key left unwritten fails.
            assertEquals(key, it[0] == '-', prefs.getBoolean(key, it[0] == '+'))
        }
        // Both display switches are now off: wide colour and 60 Hz are applied at once.
        assertEquals(ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT, window.colorMode)
        assertEquals(60f, window.attributes.preferredRefreshRate)

        // Editing tips are turned off and two tips are marked as seen, so the replay has something
        // to undo.
        prefs.edit().putBoolean("editingTips", false).putBoolean("tip.Looks", true).putBoolean("tip.Adjust", true).apply()
        rule.onNodeWithText("Replay editing tips").performScrollTo().performClick()
        assertFalse(prefs.contains("tip.Looks") || prefs.contains("tip.Adjust"))
        assertEquals(true, prefs.getBoolean("editingTips", false))
        // The message shows once: taken from the model at once, and gone after the snackbar.
        rule.onNodeWithText("Editing tips will appear again.").assertExists()
        // The message is removed from the model at once while the snackbar still shows it.
        assertNull(m.message.value)
        rule.mainClock.advanceTimeBy(10_000)
        rule.onNodeWithText("Editing tips will appear again.").assertDoesNotExist()

        val started = shadowOf(app)
        // Drains the intents started earlier, so each nextStartedActivity below returns the one
        // the next click started.
        while (started.nextStartedActivity != null) {}
        rule.onNodeWithText("Open phone colour settings").performScrollTo().performClick()
        assertEquals(Settings.ACTION_NIGHT_DISPLAY_SETTINGS, started.nextStartedActivity.action)
        rule.onNodeWithText("Share an idea").performScrollTo().performClick()
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:support@lumenworks.example", it.dataString)
            assertEquals("Kachik Android: Share an idea", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        rule.onNodeWithText("lumenworks.example ↗").performScrollTo().performClick()
        assertEquals("https://lumenworks.example", started.nextStartedActivity.dataString)
        // With no mail app the address is copied instead.
        started.checkActivities(true)
        rule.onNodeWithText("Get support").performScrollTo().performClick()
        assertEquals("support@lumenworks.example", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("Support email copied.").assertExists()
    }

    @Test
    fun recipeLinkOpensTheEditorAndABrokenOneChangesNothing() {
        val recipe = Recipe(name = "Linked", lookID = "marigold", era = 2009)
        // The recipe's JSON is encoded as URL-safe Base64 without padding and passed as the link's
        // data parameter.
        val data = Base64.getUrlEncoder().withoutPadding().encodeToString(Codec.json.encodeToString(recipe).toByteArray())
        val m = start("kachik://recipe/v1?data=$data")
        assertEquals("editor", m.screen.value)
        assertEquals(recipe, m.draft.value)
        rule.onNodeWithContentDescription("Cancel editing").assertExists()
        // The first scenario is closed before the second start, which runs freshHost again but
        // does not run allowCamera.
        scenario.close()

        val broken = start("kachik://recipe/v1?data=!!")
        // Since "!!" does not decode, the app stays on the camera screen with the draft equal to
        // the current recipe.
        assertEquals("camera", broken.screen.value)
        assertEquals(broken.recipe.value, broken.draft.value)
        rule.onNodeWithText("This recipe link could not be opened.").assertExists()
    }
}
