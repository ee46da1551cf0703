/*
 * Drives the style editor through MainActivity under Robolectric and checks the AppModel state
 * behind each step. EditorUiTest holds the compose rule, wraps it so freshHost runs before every
 * launch, and gives shared helpers: openEditor to get in, click, tap and slide that wait for idle
 * after acting, await for work off the main thread, stepDialog for dialogs under a stopped clock,
 * and previewCentre for gestures. EditorTest's cases read draft, recipe, compare and engine.recipe
 * after each action, covering cancel against Done, compare modes, undo and redo, resets, saving a
 * named recipe and the library guard.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.view.children
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The editor as a person reaches it: MainActivity, the camera's "Your style", taps and sliders. The
 * screen is tall enough that every tool panel fits its viewport without scrolling.
 */
@Config(qualifiers = "w420dp-h2000dp")
abstract class EditorUiTest {
    /**
     * A plain property; only the chain below is annotated, so the activity is launched inside it.
     */
    val rule = createAndroidComposeRule<MainActivity>()
    // Lifecycle keeps the first test's Application in a static factory, and with it that test's
    // preferences and files; each test starts with its own.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Runs before base.evaluate, which is where the activity rule launches
                // MainActivity.
                freshHost()
                base.evaluate()
            }
        }
    }.around(rule)

    /** Waits out the intro, optionally gives the model a photo, and taps the camera's "Your style". */
    fun openEditor(photo: Boolean = false): AppModel {
        rule.waitUntil(5000) { rule.onAllNodesWithText("kachik").fetchSemanticsNodes().isEmpty() }
        val m = ViewModelProvider(rule.activity)[AppModel::class.java]
        // A 40×30 master bitmap, set on the main thread, gives the editor a photo; without it the
        // editor works over the live camera.
        if (photo) rule.runOnIdle { m.master.value = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888) }
        click("Your style")
        return m
    }

    /**
     * Matches only a node that has the text and is clickable, so the same words in plain labels
     * are skipped; it fails unless exactly one node matches.
     */
    fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick().also { rule.waitForIdle() }
    fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick().also { rule.waitForIdle() }
    /**
     * SetProgress takes a value in the slider's own range, not a 0..1 fraction, as the Grain size
     * value of 2.5 shows.
     */
    fun slide(label: String, v: Float) =
        rule.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }.also { rule.waitForIdle() }

    /** Lets real time pass until [done], for work the model does off the main thread. */
    fun await(done: () -> Boolean) {
        // Up to 100 checks with settle(1) between them, then a plain failure.
        repeat(100) { if (done()) return; settle(1) }
        throw AssertionError("still waiting")
    }

    /**
     * Robolectric never draws a dialog's window, and Compose lays a window out again only when it
     * is drawn; a dialog with a text field keeps asking for that while the clock runs. So, with the
     * clock stopped (autoAdvance off), the dialog is stepped and laid out here by hand.
     */
    fun stepDialog() {
        val windows = WindowManagerGlobal.getInstance()
        fun View.roots(): List<ViewRootForTest> =
            listOfNotNull(this as? ViewRootForTest) + ((this as? ViewGroup)?.children?.flatMap { it.roots() } ?: emptySequence())
        // With autoAdvance off, frames move only when advanced by hand, so five frames let the
        // dialog's composition move forward first.
        repeat(5) { rule.mainClock.advanceTimeByFrame() }
        repeat(5) {
            settle(1)
            // Every window root is searched through WindowManagerGlobal, since a dialog's views
            // are not under the activity's decor view; only roots with a pending measure or layout
            // are laid out.
            windows.viewRootNames.flatMap { windows.getRootView(it).roots() }.forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        }
    }

    /** The middle of the preview, which lies between the header and the compare row. */
    fun previewCentre(): Offset {
        val top = rule.onNodeWithContentDescription("Cancel editing").fetchSemanticsNode().boundsInRoot.bottom
        val bottom = rule.onNodeWithText("After").fetchSemanticsNode().boundsInRoot.top
        // x is half the root's width; y is midway between the bottom of the cancel button and the
        // top of After.
        return Offset(rule.onRoot().fetchSemanticsNode().size.width / 2f, (top + bottom) / 2)
    }
}

@RunWith(RobolectricTestRunner::class)
class EditorTest : EditorUiTest() {
    @Test
    fun openPickGroupAndToolThenClose() {
        val m = openEditor()
        assertEquals("editor", m.screen.value)
        click("Effects")
        // Effects opens with Texture as its selected tool.
        assertEquals("Texture", m.tool.value)
        click("Misclick")
        rule.onNodeWithTag("editor_tool_Misclick").assertExists()
        tap("Cancel editing")
        assertEquals("camera", m.screen.value)
    }

    @Test
    fun cancelRestoresAndDoneApplies() {
        val m = openEditor()
        click("Thin Air")
        assertEquals("thin-air", m.draft.value.lookID)
        tap("Cancel editing")
        // Cancel leaves the recipe at its sandstone look and sets the draft back to that recipe.
        assertEquals("sandstone", m.recipe.value.lookID)
        assertEquals(m.recipe.value, m.draft.value)
        click("Your style")
        click("Thin Air")
        click("Done")
        await { m.screen.value == "camera" }
        assertEquals("thin-air", m.recipe.value.lookID)
        // Opened from review (an imported photo), Done restyles the photo and goes back there.
        rule.runOnIdle { m.imported(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)) }
        await { m.screen.value == "review" && !m.busy.value }
        click("Edit this photo")
        // Clearing styled lets the wait below see a new render made after Done.
        rule.runOnIdle { m.styled.value = null }
        click("Lake Hush")
        click("Done")
        await { m.screen.value == "review" && m.styled.value != null }
        assertEquals("lake-hush", m.recipe.value.lookID)
    }

    @Test
    fun compareChoicesAndHoldShowOriginal() {
        // Over the live camera, the engine shows what the compare row and a held press choose.
        val m = openEditor()
        click("Thin Air")
        // Taken before any compare choice, this is what the engine should show under Before.
        val original = m.draft.value.compared("Original")
        click("Before")
        assertEquals("Original", m.compare.value)
        assertEquals(original, m.engine.recipe)
        click("Without year")
        // Without year shows the draft with its era at 2026, which is exactly what compared gives
        // for that mode.
        assertEquals(2026, m.engine.recipe.era)
        assertEquals(m.draft.value.compared(m.compare.value), m.engine.recipe)
        click("After")
        assertEquals(m.draft.value, m.engine.recipe)
        val centre = previewCentre()
        // A held press on the preview shows Original for as long as it lasts.
        rule.onRoot().performTouchInput { down(centre) }
        rule.waitForIdle()
        assertEquals("Original", m.compare.value)
        assertEquals(original, m.engine.recipe)
        rule.onRoot().performTouchInput { up() }
        rule.waitForIdle()
        // On release, compare reads Your style and the engine gets the draft again.
        assertEquals("Your style", m.compare.value)
        assertEquals(m.draft.value, m.engine.recipe)
        click("Before")
        tap("Cancel editing")
        // Cancelling while Before is chosen gives the engine the saved recipe, not the original.
        assertEquals(m.recipe.value, m.engine.recipe)
        click("Your style")
        click("Without year")
        // Done with Without year chosen still hands the engine the full recipe.
        click("Done")
        await { m.screen.value == "camera" }
        assertEquals(m.recipe.value, m.engine.recipe)
    }

    @Test
    fun undoAndRedoStepThroughEdits() {
        val m = openEditor()
        click("Thin Air")
        click("Lake Hush")
        // Each undo steps back one look, and redo steps forward again.
        tap("Undo edit")
        assertEquals("thin-air", m.draft.value.lookID)
        tap("Undo edit")
        assertEquals("sandstone", m.draft.value.lookID)
        tap("Redo edit")
        assertEquals("thin-air", m.draft.value.lookID)
    }

    @Test
    fun resetMenuAndEffectsOverview() {
        val m = openEditor()
        click("Thin Air")
        // The texture is set to a preset directly, so Reset Effects has something to undo; the
        // look must survive that reset.
        rule.runOnIdle { m.draft.value = m.draft.value.copy(texture = Texture.preset("Pushed 800")) }
        click("Reset")
        click("Reset Effects")
        assertEquals(Texture(), m.draft.value.texture)
        assertEquals("thin-air", m.draft.value.lookID)
        // The overview's Year switch (third row) takes the year out and puts it back.
        tap("Applied effects")
        // The third toggleable row switches the era between 2026 and Thin Air's 2006.
        rule.onAllNodes(isToggleable())[2].performClick()
        assertEquals(2026, m.draft.value.era)
        rule.onAllNodes(isToggleable())[2].performClick()
        assertEquals(2006, m.draft.value.era)
        click("Close")
        click("Reset")
        click("Reset all to original")
        // Reset all gives EditorDefaults.original under the name My style.
        assertEquals(EditorDefaults.original.copy(name = "My style"), m.draft.value)
    }

    @Test
    fun saveMyRecipeNeedsAName() {
        val m = openEditor()
        click("Thin Air")
        // The clock stops before the dialog opens, so stepDialog can drive it; it runs again
        // before the save is awaited.
        rule.mainClock.autoAdvance = false
        rule.onNode(hasText("Save my recipe") and hasClickAction()).performClick()
        stepDialog()
        val save = rule.onNode(hasText("Save") and hasAnyAncestor(isDialog()))
        val name = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        save.assertIsNotEnabled()
        // performTextInput appends, so the field then holds three spaces followed by Dusk walk;
        // the saved name is Dusk walk, so the spaces are trimmed.
        name.performTextInput("   ")
        stepDialog()
        save.assertIsNotEnabled()
        name.performTextInput("Dusk walk")
        stepDialog()
        save.assertIsEnabled().performClick()
        rule.mainClock.autoAdvance = true
        await { m.screen.value == "camera" }
        // After freshHost the repo holds no recipes, so the new one is the single entry.
        val saved = m.repo.recipes.value.single()
        assertEquals("Dusk walk", saved.name)
        assertEquals("thin-air", saved.lookID)
        assertEquals(saved, m.recipe.value)
    }

    @Test
    fun libraryGuardLeadsToRecipes() {
        val m = openEditor()
        click("Library")
        // With no edits, Library goes straight to recipes.
        assertEquals("recipes", m.screen.value)
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Thin Air")
        click("Library")
        // After an edit, Library stays in the editor until Continue, and continuing applies the
        // draft as the recipe.
        assertEquals("editor", m.screen.value)
        click("Continue")
        await { m.screen.value == "recipes" }
        assertEquals("thin-air", m.recipe.value.lookID)
    }
}
