/*
 * Builds the photo editor screen in Jetpack Compose. EditorContent collects the model's draft
 * recipe, draft crop, tool, comparison and master bitmap flows and holds the screen's own flags.
 * It hands all of these to editorContentLayout, which picks a wide or portrait arrangement and
 * places the header, the preview and the EditorDetails panel. Effects run alongside: a producer
 * finds the preview's source bitmap, another effect scrolls the selected category tab into view,
 * and two activity-result launchers pass location and LUT picks to findNearby and onLutPicked. The
 * handlers at the end write edits to m.draft and m.draftCrop, while Done calls m.apply and the
 * library route first compares the drafts with m.recipe and m.crop.
 */
package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.foundation.BorderStroke
import kotlinx.coroutines.flow.conflate
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import java.util.Locale

/**
 * Wraps EditorContent so any composable below can read the model from LocalEditModel;
 * EditorContent also receives the same instance as a parameter.
 */
@Composable
fun EditorScreen(m: AppModel) {
    // Every panel in the editor reads the one model.
    CompositionLocalProvider(LocalEditModel provides m) { EditorContent(m) }
}

/**
 * Holds all of the editor's state: model flows collected as Compose State, plus flags that belong
 * to this screen. Flags made with rememberSaveable survive activity recreation. Those made with
 * plain remember, such as the name text and the three dialog flags, return to their defaults.
 */
@Composable
private fun EditorContent(m: AppModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and a change in any of
    // them recomposes whatever reads that State.
    val r = m.draft.collectAsStateWithLifecycle()
    val crop = m.draftCrop.collectAsStateWithLifecycle()
    val toolState = m.tool.collectAsStateWithLifecycle()
    // tool is the delegated value; toolState itself is passed down so children read the current
    // tool themselves.
    val tool by toolState
    val compare = m.compare.collectAsStateWithLifecycle()
    val master = m.master.collectAsStateWithLifecycle()
    val name = remember { mutableStateOf("") }
    val previewHidden = rememberSaveable { createPreviewHidden() }
    val naming = remember { mutableStateOf(false) }
    val effectsOverview = remember { mutableStateOf(false) }
    val libraryGuard = remember { mutableStateOf(false) }
    val family = rememberSaveable { createFamilyState() }
    val collection = rememberSaveable { createCollectionState() }
    val search = rememberSaveable { createSearchState() }
    val searchFocused = remember { mutableStateOf(false) }
    val nearby = remember { mutableStateOf<List<Spot>>(emptyList()) }
    val group = rememberSaveable {
        // Opens on the first group whose tool list contains the current tool. If no group lists
        // it, the screen opens on "Looks".
        mutableStateOf(EditorDefaults.groups.entries.firstOrNull { tool in it.value }?.key ?: "Looks")
    }
    // The tool last used in each group, restored when the group is picked again.
    val lastTools = remember { mutableMapOf("Looks" to "Colour", "Effects" to "Texture", "Adjust" to "Adjust") }
    // The tune and texture choices use rememberSaveable, so the selected control stays picked
    // across recreation.
    val selectedTune = rememberSaveable { createSelectedTuneState() }
    val selectedTexture = rememberSaveable { createTextureState() }
    // Runs on the first composition and on every tool change. It moves the group tab to the tool's
    // group and records the tool as that group's last one. lastTools is a plain map, so this write
    // causes no recomposition. A tool found in no group leaves both the tab and the map as they
    // were.
    LaunchedEffect(tool) {
        EditorDefaults.groups.entries.firstOrNull { tool in it.value }?.let {
            setGroup(group, it.key)
            lastTools[it.key] = tool
        }
    }
    val context = LocalContext.current
    val windowSize = LocalWindowInfo.current.containerSize
    val textScale = LocalDensity.current.fontScale
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    // Recomputed only when the IME bottom inset changes; the derived state is remembered per
    // insets object and density.
    val keyboardVisible = remember(ime, density) { derivedStateOf { ime.isImeVisible(density) } }
    // True only while the Colour tool is open, its search field has focus and the keyboard is
    // showing. It is passed to the comparison choices and to EditorDetails.
    val typingColour = tool == "Colour" && isSearchFocused(searchFocused) && isKeyboardVisible(keyboardVisible)
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // One scroll position per tool, so switching tools keeps each page where it was left.
    val toolScrollStates = Catalogue.tools.associateWith { key(it) { rememberScrollState() } }
    // getValue throws NoSuchElementException when the current tool is missing from
    // Catalogue.tools, so every tool name must appear there.
    val scroller = toolScrollStates.getValue(tool)
    // Keeps saveable state for the content of each tool; it is handed to toolContentsBox.
    val toolContents = rememberSaveableStateHolder()
    val categoryRow = rememberLazyListState()
    val familyRow = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Runs after the permission prompt. A grant starts the location lookup; a denial only posts a
    // message and leaves nearby as it was.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onLocationPermission(m, context, nearby, ok)
    }
    // OpenDocument yields null when the picker is dismissed, and in that case nothing is loaded.
    val lut = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        onLutPicked(m, context, uri)
    }
    // Restarts whenever the master bitmap, m.editorFrom or the tool changes, which cancels any
    // poll still running. The value begins as null, so the preview has no bitmap until the master
    // or a snapshot arrives.
    val source = produceState<Bitmap?>(null, master.value, m.editorFrom, tool) {
        // Use the master when it is ready; otherwise poll for a model snapshot until one arrives.
        masterOf(master)?.let { value = it; return@produceState }
        // isActive becomes false when the keys change or the screen leaves composition, and that
        // ends the loop. Each attempt runs bestBurstSnapshot on Dispatchers.Default and then waits
        // 150 ms, so there are fewer than seven attempts per second.
        while (isActive) {
            withContext(Dispatchers.Default) { bestBurstSnapshot(m) }?.let { value = it; return@produceState }
            delay(150)
        }
    }

    // Push the draft's crop into the model after every successful composition.
    SideEffect {
        applyRatio(m, crop)
    }

    // Restarts when the tool, window size, font scale, crop ratio or preview visibility changes,
    // since each of these can move or resize the category row.
    LaunchedEffect(tool, windowSize, textScale, crop.value.ratio, previewHidden.value) {
        // Waits one frame so categoryRow.layoutInfo describes the new layout before it is read.
        withFrameNanos { }
        // indexOf returns -1 when the tool is not in the current group, and the check below then
        // skips scrolling.
        val index = EditorDefaults.groups.getValue(groupOf(group)).indexOf(tool)
        val layout = categoryRow.layoutInfo
        // Example: item 4 at offset 300 with size 120, in a viewport that ends at 380, overhangs
        // by 40 and is scrolled to. At offset 200 it fits, so the row stays still.
        val visible = layout.visibleItemsInfo.firstOrNull { it.index == index }
        // Scroll only when the selected tool is not fully on screen.
        if (index >= 0 &&
            (visible == null ||
                visible.offset < layout.viewportStartOffset ||
                visible.offset + visible.size > layout.viewportEndOffset)
        ) {
            categoryRow.animateScrollToItem(index)
        }
    }
    // The 16 dp horizontal padding is applied before the constraints are measured, so maxWidth in
    // editorContentLayout is the window width less 32 dp.
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        editorContentLayout(toolState, m, selectedTune, crop, master, r, compare, typingColour, familyRow, family, scope, scroller, collection, categoryRow, group, focusManager, keyboard, lastTools, effectsOverview, toolContents, search, keyboardVisible, selectedTexture, lut, searchFocused, context, location, nearby, source, libraryGuard, name, naming, previewHidden)
    }
    // The overview stays open until its dismiss action clears effectsOverview.
    if (isEffectsOverview(effectsOverview)) EffectsOverview(m) { closeEffectsOverview(effectsOverview) }
    // The save button receives the model, the draft State, the name text and the naming flag; the
    // text area edits name.
    if (isNaming(naming)) KachikDialog(
        onDismissRequest = { dismissNaming(naming) },
        confirmButton = { SaveNameButton(m, r, name, naming) },
        title = { Text("Save my recipe") },
        text = { NameField(name) },
        dismissButton = { CancelNameButton(naming) }
    )
    // Raised by onOpenLibrary when the draft recipe or crop differs from the applied one;
    // ContinueToLibraryButton receives the model and the guard flag.
    if (isLibraryGuard(libraryGuard)) KachikDialog(
        onDismissRequest = { dismissLibraryGuard(libraryGuard) },
        confirmButton = { ContinueToLibraryButton(m, libraryGuard) },
        title = { Text("Open the recipe library?") },
        text = { Text("Your changes are applied first.") }
    )
    // Receives the model, the draft and the nearby list that findNearby fills.
    nearbySpotsDialog(m, r, nearby)
}

// Accessors and setters for the editor's state holders, plus the helpers that find nearby palettes,
// handle the location permission result, load a LUT and apply a crop ratio.

private fun recipeOf(recipe: State<Recipe>): Recipe = recipe.value

/**
 * These wrappers read or write .value so that handlers can take State holders. A read during
 * composition subscribes the caller, just as a direct read would.
 */
internal fun cropOf(crop: State<Crop>): Crop = crop.value

internal fun toolOf(tool: State<String>): String = tool.value

private fun compareOf(compare: State<String>): String = compare.value

private fun masterOf(master: State<Bitmap?>): Bitmap? = master.value

internal fun nameOf(name: MutableState<String>): String = name.value

internal fun setName(name: MutableState<String>, value: String) {
    name.value = value
}

/**
 * Starts as false, so the preview is visible when the editor first opens.
 */
private fun createPreviewHidden(): MutableState<Boolean> = mutableStateOf(false)

internal fun isPreviewHidden(previewHidden: MutableState<Boolean>): Boolean = previewHidden.value

private fun setPreviewHidden(previewHidden: MutableState<Boolean>, value: Boolean) {
    previewHidden.value = value
}

private fun isNaming(naming: MutableState<Boolean>): Boolean = naming.value

internal fun setNaming(naming: MutableState<Boolean>, value: Boolean) {
    naming.value = value
}

private fun isEffectsOverview(effectsOverview: MutableState<Boolean>): Boolean = effectsOverview.value

internal fun setEffectsOverview(effectsOverview: MutableState<Boolean>, value: Boolean) {
    effectsOverview.value = value
}

private fun isLibraryGuard(libraryGuard: MutableState<Boolean>): Boolean = libraryGuard.value

internal fun setLibraryGuard(libraryGuard: MutableState<Boolean>, value: Boolean) {
    libraryGuard.value = value
}

/**
 * The create functions supply the starting values that EditorContent keeps with rememberSaveable:
 * family Rangefinder, collection Places, an empty search, Warmth for the tune control and Grain
 * for the texture.
 */
private fun createFamilyState(): MutableState<String> = mutableStateOf("Rangefinder")

private fun familyOf(family: MutableState<String>): String = family.value

private fun setFamily(family: MutableState<String>, value: String) {
    family.value = value
}

private fun createCollectionState(): MutableState<String> = mutableStateOf("Places")

private fun collectionOf(collection: MutableState<String>): String = collection.value

private fun setCollection(collection: MutableState<String>, value: String) {
    collection.value = value
}

private fun createSearchState(): MutableState<String> = mutableStateOf("")

private fun searchOf(search: MutableState<String>): String = search.value

private fun setSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun isSearchFocused(searchFocused: MutableState<Boolean>): Boolean = searchFocused.value

private fun setSearchFocused(searchFocused: MutableState<Boolean>, value: Boolean) {
    searchFocused.value = value
}

private fun nearbyOf(nearby: MutableState<List<Spot>>): List<Spot> = nearby.value

private fun setNearby(nearby: MutableState<List<Spot>>, values: List<Spot>) {
    nearby.value = values
}

// Starts on the group that contains the current tool, or "Looks" if none does.
private fun createGroupState(tool: State<String>): MutableState<String> {
    // Makes the same choice as the group initialiser in EditorContent, but reads the tool through
    // a State. getValue cannot throw here because each key comes from the map being searched.
    return mutableStateOf(EditorDefaults.groups.keys.firstOrNull { toolOf(tool) in EditorDefaults.groups.getValue(it) } ?: "Looks")
}

internal fun groupOf(group: MutableState<String>): String = group.value

internal fun setGroup(group: MutableState<String>, value: String) {
    group.value = value
}

private fun createSelectedTuneState(): MutableState<TuneControl> = mutableStateOf(TuneControl.Warmth)

private fun selectedTuneOf(selectedTune: MutableState<TuneControl>): TuneControl = selectedTune.value

private fun setSelectedTune(selectedTune: MutableState<TuneControl>, value: TuneControl) {
    selectedTune.value = value
}

private fun createTextureState(): MutableState<String> = mutableStateOf("Grain")

private fun textureOf(texture: MutableState<String>): String = texture.value

private fun setTexture(texture: MutableState<String>, value: String) {
    texture.value = value
}

private fun isKeyboardVisible(keyboardVisible: State<Boolean>): Boolean = keyboardVisible.value

/**
 * Any positive bottom inset in pixels counts as visible, including a keyboard that is still
 * sliding in or out.
 */
private fun WindowInsets.isImeVisible(density: Density): Boolean {
    return getBottom(density) > 0
}

// Prefers the network provider and falls back to any enabled one; keeps the three closest
// palettes within 80 km.
internal fun findNearby(
    context: Context,
    m: AppModel,
    nearby: MutableState<List<Spot>>,
) {
    val manager = context.getSystemService(LocationManager::class.java)
    // getProviders(true) lists only enabled providers. The network provider is chosen when it is
    // enabled; otherwise the first enabled provider in the list is used.
    val provider = manager.getProviders(true).firstOrNull { it == LocationManager.NETWORK_PROVIDER }
        ?: manager.getProviders(true).firstOrNull()
    // With location turned off there is no provider to ask, so the user is pointed to Places and
    // nearby keeps its old list.
    if (provider == null) {
        m.message.value = "Turn on location to find nearby colours. You can also browse Places."
        return
    }
    // Requests a single fresh fix with no cancellation signal. The callback runs on the main
    // executor, so it can write Compose state and the model message directly. This LocationManager
    // call needs API level 30 and a granted location permission.
    manager.getCurrentLocation(
        provider,
        null,
        ContextCompat.getMainExecutor(context),
    ) { location ->
        if (location == null) {
            m.message.value = "A location fix is not available. Browse Places instead."
            return@getCurrentLocation
        }
        // Example: spots at 5, 40, 70, 95 and 12 km are filtered to 5, 40, 70 and 12, then sorted
        // and cut to 5, 12 and 40. The result replaces any earlier list, even when it is empty.
        nearby.value = Catalogue.spots
            .filter { distanceKm(location.latitude, location.longitude, it.latitude, it.longitude) <= 80.0 }
            .sortedBy { distanceKm(location.latitude, location.longitude, it.latitude, it.longitude) }
            .take(3)
        if (nearby.value.isEmpty()) m.message.value = "No palette is within 80 km. Browse the full atlas."
    }
}

private fun onLocationPermission(
    m: AppModel,
    context: Context,
    nearby: MutableState<List<Spot>>,
    granted: Boolean,
) {
    // The permission result only decides between starting a lookup and showing a message; nearby
    // is never cleared here.
    if (granted) findNearby(context, m, nearby) else m.message.value = "Location is optional. All palettes remain available."
}

private fun onLutPicked(
    m: AppModel,
    context: Context,
    selected: Uri?,
) {
    // Only a non-null Uri starts a load, which is handed to m.task as the task built by
    // lutLoadTask.
    selected?.let { m.task(lutLoadTask(m, context, it)) }
}

private fun sourceOf(source: State<Bitmap>): Bitmap = source.value

private fun applyRatio(m: AppModel, crop: State<Crop>) {
    // Copies the draft crop's ratio into the engine; the SideEffect in EditorContent is what calls
    // this.
    m.engine.ratio = cropOf(crop).ratio
}

@Composable
fun BoxWithConstraintsScope.editorContentLayout(
    tool: State<String>,
    m: AppModel,
    selectedTune: MutableState<TuneControl>,
    crop: State<Crop>,
    master: State<Bitmap?>,
    r: State<Recipe>,
    compare: State<String>,
    typingColour: Boolean,
    familyRow: LazyListState,
    family: MutableState<String>,
    scope: CoroutineScope,
    scroller: ScrollState,
    collection: MutableState<String>,
    categoryRow: LazyListState,
    group: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    lastTools: Map<String, String>,
    effectsOverview: MutableState<Boolean>,
    toolContents: SaveableStateHolder,
    search: MutableState<String>,
    keyboardVisible: State<Boolean>,
    selectedTexture: MutableState<String>,
    lut: ManagedActivityResultLauncher<Array<String>, Uri?>,
    searchFocused: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<String, Boolean>,
    nearby: MutableState<List<Spot>>,
    source: State<Bitmap?>,
    libraryGuard: MutableState<Boolean>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
    previewHidden: MutableState<Boolean>,
) {
    // Wide means landscape or at least 600 dp across. For example, 411 by 891 dp is portrait, and
    // 700 by 1000 dp is wide.
    val wide = maxWidth > maxHeight || maxWidth >= 600.dp
    // Font scales below 1 are raised to 1, so small text never enlarges the preview. Example for
    // portraitPreviewHeight: with maxHeight 800 dp at scale 1 it is min(220, 216) = 216, under the
    // 224 cap. At scale 1.5, min(220, 144) = 144 is capped at 800 - 376 - 300 = 124. At 600 dp and
    // scale 1 the cap works out to 24, so the 72 dp floor applies and the result is 72.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The portrait preview never takes more than what is left after the header and the controls.
    val portraitPreviewHeight = min(220.dp, maxHeight * 0.27f / fontScale)
            .coerceAtMost((maxHeight - 376.dp - 200.dp * fontScale).coerceAtLeast(72.dp))
    // The preview, comparison and collection pieces are lambdas so that the wide and portrait
    // branches, and EditorDetails, can place them wherever each layout needs.
    val preview: @Composable (Modifier) -> Unit = { modifier ->
        editorContentPreview(tool, m, selectedTune, crop, master, r, compare, modifier)
    }
    val comparisonControls: @Composable () -> Unit = {
        compareChoices(typingColour, fontScale, m, compare)
    }
    val collectionControls: @Composable () -> Unit = {
        EditorToolSection(familyRow, family, scope, scroller, tool, collection)
    }
    // Example: a landscape phone 400 dp tall at scale 1 is short-wide, since 400 < 420.
    // EditorDetails then leaves the comparison and collection controls out of the area above the
    // viewport.
    val shortWide = wide && maxHeight < 420.dp * fontScale
    // details is invoked inside a Column in both layouts, which is what supplies its ColumnScope
    // receiver.
    val details: @Composable ColumnScope.() -> Unit = @Composable {
                // The enclosing ColumnScope is the receiver, so the details content can use
                // column-only modifiers such as weight.
                EditorDetails(shortWide, comparisonControls, categoryRow, tool, group, r, crop, focusManager, keyboard, m, collectionControls, scroller, typingColour, lastTools, effectsOverview, toolContents, search, keyboardVisible, selectedTexture, selectedTune, lut, searchFocused, context, location, nearby, collection, source, family, master, libraryGuard, name, naming)
    }
    // The header row or rows come first, and everything below them shares the remaining height.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // With narrow width and a font scale of 1.5 or more, the header splits into two rows. The
        // first holds cancel and the title; the second holds Library, preview visibility and
        // Settings, pushed to the right.
        if (!wide && fontScale >= 1.5f) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(ink), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconAction(Icons.Outlined.Close, "Cancel editing") {
                    onCancelEditor(m)
                }
                Text("Your style", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).background(ink), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // If the draft recipe or crop differs from the applied one, this raises the library
                // guard instead of switching screens, so unsaved work is not left without a step in
                // between.
                TextButton({ onOpenLibrary(m, r, crop, libraryGuard) }) { Text("Library", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                // The icon and its label show the action a tap will take, so a hidden preview
                // offers "Show preview".
                IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { previewHidden.value = !previewHidden.value }
                IconAction(Icons.Outlined.Settings, "Settings") { onOpenSettings(m) }
            }
        } else { Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(ink), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { IconAction(Icons.Outlined.Close, "Cancel editing") { onCancelEditorAlt(m) }; Text("Your style", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold); TextButton({ onOpenLibraryAlt(m, r, crop, libraryGuard) }) { Text("Library", color = Color.White, style = MaterialTheme.typography.titleMedium) }; IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { onTogglePreviewAlt(previewHidden) }; IconAction(Icons.Outlined.Settings, "Settings") { onOpenSettingsAlt(m) } }
        }
        // In wide mode a nested BoxWithConstraints takes the height left below the header.
        // EditorWideLayout receives the crop, the preview, the hidden flag and the details.
        if (wide) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                EditorWideLayout(crop, preview, previewHidden, details)
            }
        } else {
            // In portrait the preview gets the height computed above and is skipped entirely while
            // hidden. The details column then takes the rest through weight(1f).
            if (!previewHidden.value) preview(Modifier.fillMaxWidth().height(portraitPreviewHeight))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth().weight(1f)
            ) {
                details()
            }
        }
    }
}

// The details panel: tabs, controls, and anchored actions. The viewport fills
// the leftover space above the actions.
@Composable
private fun ColumnScope.EditorDetails(
    shortWide: Boolean, comparisonControls: @Composable () -> Unit,
    categoryRow: LazyListState, tool: State<String>, group: MutableState<String>,
    recipe: State<Recipe>, crop: State<Crop>, focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    m: AppModel,
    libraryControls: @Composable () -> Unit,
    scroller: ScrollState,
    typingColour: Boolean,
    lastTools: Map<String, String>,
    effectsOverview: MutableState<Boolean>,
    toolContents: SaveableStateHolder,
    editorSearch: MutableState<String>,
    showKeyboard: State<Boolean>,
    selectedTexture: MutableState<String>,
    selectedTune: MutableState<TuneControl>,
    lut: ManagedActivityResultLauncher<Array<String>, Uri?>,
    searchFocused: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<String, Boolean>,
    nearby: MutableState<List<Spot>>,
    collection: MutableState<String>,
    source: State<Bitmap?>,
    family: MutableState<String>,
    master: State<Bitmap?>,
    libraryTransitionGuard: MutableState<Boolean>,
    recipeName: MutableState<String>,
    showRecipeSheet: MutableState<Boolean>
) {
        // In the short-wide layout the comparison choices are not drawn above the tabs;
        // toolContentsBox still receives them.
        if (!shortWide) comparisonControls()
        // One row: the group tabs scroll, the effects and reset actions stay at the right.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the tab row all of the width the icon and reset menu leave, and
            // horizontalScroll lets extra tabs slide rather than squeeze.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // A group tab is selected when it is the current group, unless the Recipes tool is
                // open. Its fourth argument is true when any tool in the group is active for the
                // draft recipe and crop. Tapping a tab calls selectGroup with lastTools.
                for ((g, tools) in EditorDefaults.groups) EditorNavigationTab(g, group.value == g && tool.value != "Recipes", null, tools.any { EditorDefaults.active(recipe.value, it, crop.value) }) { selectGroup(g, m, lastTools, group) }
                // The Recipes tab is selected only by the tool value "Recipes", never by the
                // group, and it never shows as active.
                EditorNavigationTab("Recipes", tool.value == "Recipes", null, false) { setRecipesTool(m) }
            }
            // Toggles the flag that EditorContent reads to show or hide the EffectsOverview
            // dialog.
            IconAction(Icons.Outlined.Tune, "Applied effects") { effectsOverview.value = !effectsOverview.value }
            ResetMenu(m)
        }
        // The categories sit in one scroll row, so a long list scrolls instead
        // of wrapping into a growing block.
        LazyRow(
            modifier = Modifier.fillMaxWidth().background(ink).selectableGroup(),
            state = categoryRow,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Passes the LazyRow's own LazyListScope so categoryTabs can add items to it.
            // categoryRow is also what the scroll-into-view effect reads.
            categoryTabs(tool, group, focusManager, keyboard, m, recipe, crop, this)
        }

        // Collection controls, hidden in the short wide layout.
        if (!shortWide) libraryControls()

        // The details viewport takes the leftover height, with scroll edges above
        // and below it. It is keyed by the tool so each tool gets its own viewport.
        EditorScrollEdge(scroller, top = true)
        // Keying on the tool rebuilds the viewport on every tool change, so nothing remembered
        // inside it carries over. Scroll position comes from scroller, the per-tool ScrollState
        // chosen in EditorContent.
        key(tool.value) {
            ScrollViewport(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                tag = "editor_details_viewport",
            ) {
            // toolContentsBox receives the short-wide flag and both control lambdas, along with
            // every state a tool page may read or change.
            toolContentsBox(
                toolContents, tool, scroller, shortWide, comparisonControls, libraryControls, m,
                focusManager, keyboard, editorSearch, showKeyboard, recipe,
                selectedTexture, selectedTune, lut, crop, group,
                searchFocused, context, location, nearby, collection, source, family,
                master, libraryTransitionGuard
            )
            }
        }
        // The bottom scroll edge shares scroller with the top edge and the viewport.
        EditorScrollEdge(scroller, top = false)

        // Recipe and Done actions, hidden while typing a colour.
        if (!typingColour) Column(Modifier.fillMaxWidth().background(ink)) {
            // Each button has weight(1f), so Save and Done split the row evenly.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Passes the draft State, the name text and the naming flag; EditorContent shows
                // the naming dialog whenever that flag is true.
                Action("Save my recipe", modifier = Modifier.weight(1f)) { onSaveSignature(recipe, recipeName, showRecipeSheet) }
                // Done is the only action in this panel that calls m.apply.
                Action("Done", primary = true, modifier = Modifier.weight(1f)) { onApply(m) }
            }
        }
}

/**
 * A 48 dp toggle that spins and scales as active changes. title is used only to enable clicks; the
 * label it shows is "Done" or "Live".
 */
@Composable
private fun TitleAction(
    title: String,
    active: Boolean,
    onClick: () -> Unit
) {
    // alpha moves between 0 and 1 on a bouncy spring with damping below 1. It can overshoot past 1
    // before it settles.
    val alpha by animateFloatAsState(
        if (active) 1f else 0f,
        spring(Spring.DampingRatioMediumBouncy),
        label = "titleAction"
    )

    Box(
        modifier = Modifier
            .size(48.dp)
            .graphicsLayer {
                // At alpha 1 the box has turned 720 degrees, two full turns, so it settles
                // upright; at 0 it rests at 0 degrees.
                rotationZ = alpha * 720f
                // The scale runs from 0.7 at alpha 0 to 1.0 at alpha 1; the primary-colour fill
                // below reaches 0.52 opacity.
                scaleX = .7f + alpha * .3f
                scaleY = .7f + alpha * .3f
            }
            .border(.22.dp, MaterialTheme.colorScheme.onBackground.copy(.18f), RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha * .52f), RoundedCornerShape(18.dp))
            .clickable(enabled = title.isNotBlank(), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The text turns back by -360 times alpha, so its net rotation is 360 times alpha. That is
        // one full turn, so it ends upright in both states.
        Crossfade(
            if (active) "Done" else "Live",
            animationSpec = spring(Spring.DampingRatioMediumBouncy),
            label = "titleActionText"
        ) { text ->
            Text(
                text,
                modifier = Modifier.graphicsLayer { rotationZ = -alpha * 360f },
                color = MaterialTheme.colorScheme.background,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Handlers and item content used by the editor screen's controls.

// The handlers below read the editor's states through these names.
private fun recipeValue(r: State<Recipe>) = recipeOf(r)
/**
 * These aliases route handler reads through the accessor functions above.
 */
private fun cropValue(crop: State<Crop>) = cropOf(crop)
private fun selectedTuneValue(selectedTune: MutableState<TuneControl>) = selectedTuneOf(selectedTune)
private fun groupValue(group: MutableState<String>) = groupOf(group)

internal fun onTuneChanged(m: AppModel, selectedTune: MutableState<TuneControl>, r: State<Recipe>, it: Float) {
    // The selected tune control's set receives the current draft and the slider value; the recipe
    // it returns becomes the new draft.
    m.draft.value = selectedTuneValue(selectedTune).set(recipeValue(r), it)
}

internal fun onPickLut(lut: ManagedActivityResultLauncher<Array<String>, *>) {
    lut.launch(arrayOf("*/*"))
}

internal fun onResetDraft(m: AppModel, r: State<Recipe>) {
    // Writes a copy() of the current draft back into m.draft; the applied recipe is not read here.
    m.draft.value = recipeValue(r).copy()
}

// Aspect-ratio choices for the crop row.
internal fun LazyListScope.ratioItems(m: AppModel, crop: State<Crop>) {
    // Each number is width divided by height. For example, 3:4 gives 0.75 and 9:16 gives 0.5625.
    val ratios = listOf("3:4" to 0.75f, "4:5" to 0.8f, "9:16" to 0.5625f, "1:1" to 1f)
    // A tap replaces only the ratio in the draft crop and keeps its rotation and any other fields.
    items(ratios) { (label, r) ->
        Card(
            onClick = { m.draftCrop.value = cropOf(crop).copy(ratio = r) }
        ) { Text(label, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.SemiBold) }
    }
}

internal fun onRotateCrop(m: AppModel, crop: State<Crop>) {
    // Adds 90 degrees and wraps at 360. For example, 270 becomes 0 and 90 becomes 180.
    m.draftCrop.value = cropValue(crop).copy(rotation = (cropValue(crop).rotation + 90) % 360)
}

internal fun onResetCrop(m: AppModel) {
    // Replaces the whole draft crop with a default Crop, ratio and rotation included.
    m.draftCrop.value = Crop()
}

private fun recipesValue(recipes: State<List<Recipe>>): List<Recipe> = recipes.value

internal fun onPickStyle(m: AppModel, s: Recipe) {
    // Sets the comparison label to "Your style" first, then makes the chosen saved style the
    // draft.
    m.compare.value = "Your style"
    m.draft.value = s
}

// Name and summary of a saved style.
@Composable
internal fun StyleHeader(s: Recipe) {
    // The summary line comes from Recipe.summary and is drawn in the muted colour beneath the bold
    // name.
    Column(Modifier.padding(16.dp)) {
        Text(s.name, fontWeight = FontWeight.Bold)
        Text(s.summary(), color = muted)
    }
}

internal fun onOpenLibraryGuard(libraryGuard: MutableState<Boolean>) {
    // Only raises the flag; the dialog in EditorContent decides what happens next.
    setLibraryGuard(libraryGuard, true)
}

internal fun onResetPanel(m: AppModel, group: MutableState<String>) {
    // resetPanel receives the current group's name, such as "Looks".
    m.resetPanel(groupValue(group))
}

internal fun onSaveSignature(r: State<Recipe>, name: MutableState<String>, naming: MutableState<Boolean>) {
    // Delegates to saveSignature with the draft, the name and the naming flag.
    saveSignature(r, name, naming)
}

internal fun onApply(m: AppModel) {
    // Commits through the model's apply.
    m.apply()
}

internal fun onCancelEditor(m: AppModel) {
    // Leaves the editor through the model's cancelEditor.
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibrary(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    // Uses == on both pairs. For example, a draft with a changed rotation but the same recipe
    // still differs, and so it raises the guard.
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

internal fun onTogglePreview(previewHidden: MutableState<Boolean>) {
    // Flips the flag that both layouts read to skip or show the preview.
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

internal fun onOpenSettings(m: AppModel) {
    // Tells settings that it was opened from "editor".
    m.settings("editor")
}

/**
 * Used by the single-row header and also calls cancelEditor.
 */
internal fun onCancelEditorAlt(m: AppModel) {
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibraryAlt(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    // Makes the same check as onOpenLibrary, against m.recipe and m.crop, for the single-row
    // header.
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

/**
 * Serves the single-row header and flips the same previewHidden flag.
 */
internal fun onTogglePreviewAlt(previewHidden: MutableState<Boolean>) {
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

/**
 * Serves the single-row header and passes the same "editor" origin.
 */
internal fun onOpenSettingsAlt(m: AppModel) {
    m.settings("editor")
}
