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

@Composable
fun EditorScreen(m: AppModel) {
    // Every panel in the editor reads the one model.
    CompositionLocalProvider(LocalEditModel provides m) { EditorContent(m) }
}

@Composable
private fun EditorContent(m: AppModel) {
    val r = m.draft.collectAsStateWithLifecycle()
    val crop = m.draftCrop.collectAsStateWithLifecycle()
    val toolState = m.tool.collectAsStateWithLifecycle()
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
        // Starts on the group holding the current tool, else "Looks".
        mutableStateOf(EditorDefaults.groups.entries.firstOrNull { tool in it.value }?.key ?: "Looks")
    }
    // The tool last used in each group, restored when the group is picked again.
    val lastTools = remember { mutableMapOf("Looks" to "Colour", "Effects" to "Texture", "Adjust" to "Adjust") }
    val selectedTune = rememberSaveable { createSelectedTuneState() }
    val selectedTexture = rememberSaveable { createTextureState() }
    // Runs on every tool change, including ones made outside this screen. A tool in no group
    // leaves the group and lastTools as they are.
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
    // derivedStateOf recomposes readers only when the keyboard appears or disappears, not on every
    // inset change while it animates.
    val keyboardVisible = remember(ime, density) { derivedStateOf { ime.isImeVisible(density) } }
    // The colour keyboard panel needs all three: the Colour tool, a focused search field and a
    // visible IME.
    val typingColour = tool == "Colour" && isSearchFocused(searchFocused) && isKeyboardVisible(keyboardVisible)
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // One scroll position per tool, so switching tools keeps each page where it was left.
    val toolScrollStates = Catalogue.tools.associateWith { key(it) { rememberScrollState() } }
    // getValue throws unless tool is one of Catalogue.tools.
    val scroller = toolScrollStates.getValue(tool)
    val toolContents = rememberSaveableStateHolder()
    val categoryRow = rememberLazyListState()
    val familyRow = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onLocationPermission(m, context, nearby, ok)
    }
    val lut = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        onLutPicked(m, context, uri)
    }
    // produceState keeps its last value when a key changes, so the old picture stays on screen
    // until a new master or snapshot arrives. Polling stops on the first non-null snapshot or when
    // a key change cancels this run.
    val source = produceState<Bitmap?>(null, master.value, m.editorFrom, tool) {
        // Use the master when it is ready; otherwise poll for a model snapshot until one arrives.
        masterOf(master)?.let { value = it; return@produceState }
        while (isActive) {
            // The snapshot is taken off the main thread and retried every 150 ms while it returns
            // null.
            withContext(Dispatchers.Default) { bestBurstSnapshot(m) }?.let { value = it; return@produceState }
            delay(150)
        }
    }

    // Push the draft's crop into the model after every successful composition.
    SideEffect {
        applyRatio(m, crop)
    }

    LaunchedEffect(tool, windowSize, textScale, crop.value.ratio, previewHidden.value) {
        // Waiting one frame lets the tool rail lay out with the new size, text scale, ratio or
        // preview state before its layoutInfo is read; reading it earlier would test the old
        // positions.
        withFrameNanos { }
        // indexOf returns -1 for a tool not in the rail, which the check below skips.
        val index = EditorDefaults.groups.getValue(groupOf(group)).indexOf(tool)
        val layout = categoryRow.layoutInfo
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
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        editorContentLayout(toolState, m, selectedTune, crop, master, r, compare, typingColour, familyRow, family, scope, scroller, collection, categoryRow, group, focusManager, keyboard, lastTools, effectsOverview, toolContents, search, keyboardVisible, selectedTexture, lut, searchFocused, context, location, nearby, source, libraryGuard, name, naming, previewHidden)
    }
    if (isEffectsOverview(effectsOverview)) EffectsOverview(m) { EditorContentLambda239Lambda238(effectsOverview) }
    if (isNaming(naming)) KachikDialog(
        onDismissRequest = { EditorContentLambda241Lambda240(naming) },
        confirmButton = { EditorContentLambda244(m, r, name, naming) },
        title = { Text("Save my recipe") },
        text = { EditorContentLambda247(name) },
        dismissButton = { EditorContentLambda250(naming) }
    )
    if (isLibraryGuard(libraryGuard)) KachikDialog(
        onDismissRequest = { EditorContentLambda252Lambda251(libraryGuard) },
        confirmButton = { EditorContentLambda255(m, libraryGuard) },
        title = { Text("Open the recipe library?") },
        text = { Text("Your changes are applied first.") }
    )
    // The dialog stays open while the list is non-empty; clearing it closes the dialog.
    nearbySpotsDialog(m, r, nearby)
}

// Accessors and setters for the editor's state holders, plus the helpers that find nearby palettes,
// handle the location permission result, load a LUT and apply a crop ratio.

private fun recipeOf(recipe: State<Recipe>): Recipe = recipe.value

private fun cropOf(crop: State<Crop>): Crop = crop.value

private fun toolOf(tool: State<String>): String = tool.value

private fun compareOf(compare: State<String>): String = compare.value

private fun masterOf(master: State<Bitmap?>): Bitmap? = master.value

private fun nameOf(name: MutableState<String>): String = name.value

private fun setName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun createPreviewHidden(): MutableState<Boolean> = mutableStateOf(false)

private fun isPreviewHidden(previewHidden: MutableState<Boolean>): Boolean = previewHidden.value

private fun setPreviewHidden(previewHidden: MutableState<Boolean>, value: Boolean) {
    previewHidden.value = value
}

private fun isNaming(naming: MutableState<Boolean>): Boolean = naming.value

private fun setNaming(naming: MutableState<Boolean>, value: Boolean) {
    naming.value = value
}

private fun isEffectsOverview(effectsOverview: MutableState<Boolean>): Boolean = effectsOverview.value

private fun setEffectsOverview(effectsOverview: MutableState<Boolean>, value: Boolean) {
    effectsOverview.value = value
}

private fun isLibraryGuard(libraryGuard: MutableState<Boolean>): Boolean = libraryGuard.value

private fun setLibraryGuard(libraryGuard: MutableState<Boolean>, value: Boolean) {
    libraryGuard.value = value
}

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
    // Groups are searched in key order, so a tool listed in several groups opens the first one.
    // getValue cannot throw because the key comes from the same map.
    return mutableStateOf(EditorDefaults.groups.keys.firstOrNull { toolOf(tool) in EditorDefaults.groups.getValue(it) } ?: "Looks")
}

private fun groupOf(group: MutableState<String>): String = group.value

private fun setGroup(group: MutableState<String>, value: String) {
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

private fun WindowInsets.isImeVisible(density: Density): Boolean {
    // Any positive bottom inset counts as visible, so this is only accurate on the IME insets.
    return getBottom(density) > 0
}

// Prefers the network provider and falls back to any enabled one; keeps the three closest
// palettes within 80 km.
private fun findNearby(
    context: Context,
    m: AppModel,
    nearby: MutableState<List<Spot>>,
) {
    val manager = context.getSystemService(LocationManager::class.java)
    // getProviders(true) lists only enabled providers, so the fallback never picks a disabled one.
    val provider = manager.getProviders(true).firstOrNull { it == LocationManager.NETWORK_PROVIDER }
        ?: manager.getProviders(true).firstOrNull()
    // Returns before any request when no provider is enabled, leaving the nearby list unchanged.
    if (provider == null) {
        m.message.value = "Turn on location to find nearby colours. You can also browse Places."
        return
    }
    // The callback runs on the main executor, so the state writes below happen on the main thread.
    // A null cancellation signal means the request cannot be cancelled from here.
    manager.getCurrentLocation(
        provider,
        null,
        ContextCompat.getMainExecutor(context),
    ) { location ->
        if (location == null) {
            // A missing fix leaves the previous nearby list as it was.
            m.message.value = "A location fix is not available. Browse Places instead."
            return@getCurrentLocation
        }
        // Each spot's distance is computed twice, once to filter and once to sort. The 80 km limit
        // is inclusive. For spots at 5, 90, 40, 12 and 70 km this keeps 5, 12 and 40; with fewer
        // than three in range it keeps fewer.
        nearby.value = Catalogue.spots
            .filter { distanceKm(location.latitude, location.longitude, it.latitude, it.longitude) <= 80.0 }
            .sortedBy { distanceKm(location.latitude, location.longitude, it.latitude, it.longitude) }
            .take(3)
        // The list is replaced even when empty, so earlier results are cleared before this message
        // appears.
        if (nearby.value.isEmpty()) m.message.value = "No palette is within 80 km. Browse the full atlas."
    }
}

private fun onLocationPermission(
    m: AppModel,
    context: Context,
    nearby: MutableState<List<Spot>>,
    granted: Boolean,
) {
    // A denial only shows a message and never touches the nearby list.
    if (granted) findNearby(context, m, nearby) else m.message.value = "Location is optional. All palettes remain available."
}

private fun onLutPicked(
    m: AppModel,
    context: Context,
    selected: Uri?,
) {
    // A null Uri, as when the picker is dismissed, queues no task.
    selected?.let { m.task(lutLoadTask(m, context, it)) }
}

private fun sourceOf(source: State<Bitmap>): Bitmap = source.value

private fun applyRatio(m: AppModel, crop: State<Crop>) {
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
    // The layout counts as wide in landscape, or whenever the width reaches 600dp even in
    // portrait.
    val wide = maxWidth > maxHeight || maxWidth >= 600.dp
    // The font scale is floored at 1 so a smaller-than-default text size never enlarges the
    // preview through the division below. For example, with a height of 800dp at scale 1, min(220,
    // 216) = 216, and the cap 800 - 376 - 200 = 224 leaves 216. At scale 1.5, min(220, 144) = 144,
    // and the cap 800 - 376 - 300 = 124 gives 124. With a height of 600dp at scale 1, the cap 24
    // is raised to the 72dp floor.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The portrait preview never takes more than what is left after the header and the controls.
    val portraitPreviewHeight = min(220.dp, maxHeight * 0.27f / fontScale)
            .coerceAtMost((maxHeight - 376.dp - 200.dp * fontScale).coerceAtLeast(72.dp))
    val preview: @Composable (Modifier) -> Unit = { modifier ->
        editorContentPreview(tool, m, selectedTune, crop, master, r, compare, modifier)
    }
    val comparisonControls: @Composable () -> Unit = {
        compareChoices(typingColour, fontScale, m, compare)
    }
    val collectionControls: @Composable () -> Unit = {
        EditorToolSection(familyRow, family, scope, scroller, tool, collection)
    }
    // The height threshold grows with text size, so at scale 1.3 a wide layout counts as short
    // below 546dp.
    val shortWide = wide && maxHeight < 420.dp * fontScale
    val details: @Composable ColumnScope.() -> Unit = @Composable {
                // The enclosing ColumnScope is the receiver, so the details content can use
                // column-only modifiers such as weight.
                EditorDetails(shortWide, comparisonControls, categoryRow, tool, group, r, crop, focusManager, keyboard, m, collectionControls, scroller, typingColour, lastTools, effectsOverview, toolContents, search, keyboardVisible, selectedTexture, selectedTune, lut, searchFocused, context, location, nearby, collection, source, family, master, libraryGuard, name, naming)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // In portrait at 1.5x text or larger, the header splits into two rows so the title and the
        // four actions are not squeezed into one line.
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
                IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { previewHidden.value = !previewHidden.value }
                IconAction(Icons.Outlined.Settings, "Settings") { onOpenSettings(m) }
            }
        } else { Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(ink), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { IconAction(Icons.Outlined.Close, "Cancel editing") { onCancelEditorAlt(m) }; Text("Your style", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold); TextButton({ onOpenLibraryAlt(m, r, crop, libraryGuard) }) { Text("Library", color = Color.White, style = MaterialTheme.typography.titleMedium) }; IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { onTogglePreviewAlt(previewHidden) }; IconAction(Icons.Outlined.Settings, "Settings") { onOpenSettingsAlt(m) } }
        }
        if (wide) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                EditorContentLambda237Lambda236Lambda234(crop, preview, previewHidden, details)
            }
        } else {
            if (!previewHidden.value) preview(Modifier.fillMaxWidth().height(portraitPreviewHeight))
            // In portrait, details fill whatever height is left below the preview, which is all of
            // it when the preview is hidden.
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

/**
 * Opens the naming prompt, prefilled with the recipe's name. The default
 * name "My style" is replaced by an empty string so the field shows the
 * prompt instead.
 */
private fun saveSignature(
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) {
    val suggested = r.value.name
    name.value = if (suggested == "My style") "" else suggested
    naming.value = true
}

/**
 * The editing preview: the rendered photo sized to the crop ratio, or the
 * live camera feed before a photo is chosen, with the history controls in
 * the top corner.
 */

@Composable
fun editorContentPreview(
    tool: State<String>,
    m: AppModel,
    selectedTune: MutableState<TuneControl>,
    crop: State<Crop>,
    master: State<Bitmap?>,
    r: State<Recipe>,
    compare: State<String>,
    modifier: Modifier = Modifier,
) {
    // All gesture blocks restart whenever the tool or the open tune control changes. A hold puts
    // back the compare choice that was active before it, whether the press is released or
    // cancelled, because the result of tryAwaitRelease is not checked.
    BoxWithConstraints(
        modifier
            .background(ink)
            // In the Adjust tool, dragging across the photo changes the selected tune control and a
            // double tap resets it.
            .pointerInput(tool.value, selectedTune.value, AdjustDrag(tool, m, selectedTune))
            .pointerInput(tool.value, selectedTune.value) {
                // Press and hold shows the original photo until released.
                detectTapGestures(
                    onPress = {
                        val before = m.compare.value
                        m.compare.value = "Original"
                        tryAwaitRelease()
                        m.compare.value = before
                    }
                )
            }
            // The last block sees a touch first and takes it, so in the Adjust tool the double tap
            // wins over the hold above.
            .pointerInput(tool.value, selectedTune.value, AdjustTap(tool, m, selectedTune)),
        contentAlignment = Alignment.Center,
    ) {
        // The largest width that keeps the crop ratio inside the available space.
        val w = minOf(maxWidth, maxHeight * crop.value.ratio)
        // Reading the state once into a local lets the null check below also hold for the
        // RenderedPhoto call.
        val photo = master.value
        if (photo == null) {
            // No photo yet: show the live camera feed.
            CameraFeed(
                m.engine,
                crop.value.ratio,
                Modifier
                    .width(w)
                    .aspectRatio(crop.value.ratio),
                true
            )
        } else {
            RenderedPhoto(
                photo,
                r.value.compared(compare.value),
                crop.value,
                Modifier
                    .width(w)
                    .aspectRatio(crop.value.ratio)
                    .clip(RoundedCornerShape(18.dp))
            )
        }
        // Drawn after the photo so it stacks on top of it in the box.
        HistoryControls(
            m,
            Modifier
                .align(Alignment.TopEnd)
                .background(ink.copy(alpha = 0.80f), RoundedCornerShape(16.dp)),
        )
    }
}

/**
 * Before / after / without-year switch, hidden while a colour is being typed.
 * With large fonts the row scrolls instead of sharing its width.
 */

@Composable
fun compareChoices(typingColour: Boolean, fontScale: Float, m: AppModel, compare: State<String>) {
    // While a colour is being typed the whole row is left out, not just disabled.
    if (typingColour) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .then(
                if (fontScale >= 1.5f)
                    Modifier.horizontalScroll(rememberScrollState())
                else Modifier
            )
            .height(IntrinsicSize.Min)
            .background(panel, RoundedCornerShape(24.dp)),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // These keys are the values stored in m.compare and matched against compare.value. Only
        // the labels are shown, so "Year off" appears as "Without year" through the else branch.
        listOf("Your style", "Year off", "Original").forEach { opt ->
            val label = when (opt) {
                "Original"   -> "Before"
                "Your style" -> "After"
                else         -> "Without year"
            }
            // Weights cannot split the width of a scrolling row, so at large fonts each choice
            // takes its own widest size instead. fillMaxHeight together with the row's
            // IntrinsicSize.Min height gives every choice the height of the tallest one.
            Choice(
                label = label,
                selected = compare.value == opt,
                modifier = (if (fontScale >= 1.5f)
                    Modifier.width(IntrinsicSize.Max) else Modifier.weight(1f))
                    .fillMaxHeight(),
                padding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                m.compare.value = opt
            }
        }
    }
}

// Tool section of the editor: a row of colour collections or a row of character families,
// chosen by the current tool. Any other tool shows nothing here.
@Composable
private fun EditorToolSection(
  familyRow: LazyListState,
  familyState: MutableState<String>,
  scope: CoroutineScope,
  scroller: ScrollState,
  toolState: State<String>,
  collectionState: MutableState<String>
) {
  val tool by toolState
  var selectedCollection by collectionState
  var selectedFamily by familyState
  when (tool) {
    "Colour" -> {
      Row(
        Modifier
          .fillMaxWidth()
          .background(Ink)
          .selectableGroup()
          .semantics { contentDescription = "Colour collections" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
      ) {
        // These labels must equal each palette's collection string exactly, or the tab's count is
        // 0.
        listOf("Places", "Everyday").forEach { collection ->
          EditorNavigationTab(
            label = collection,
            selected = selectedCollection == collection,
            count = Catalogue.palettes.count { it.collection == collection }
          ) {
            // Re-tapping the selected tab changes nothing and keeps the list's scroll position;
            // only a real switch resets it.
            if (selectedCollection != collection) {
              selectedCollection = collection
              // The list below now shows another collection, so it returns to the top.
              // animateScrollTo suspends, so it runs in the caller's scope.
              scope.launch { scroller.animateScrollTo(0) }
            }
          }
        }
      }
    }

    "Character" -> {
      // The caller owns familyRow, so this row's horizontal position survives switching tools and
      // back.
      LazyRow(
        Modifier
          .fillMaxWidth()
          .background(Ink)
          .selectableGroup()
          .semantics { contentDescription = "Character families" },
        state = familyRow,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
      ) {
        // Families pass a null count, so their tabs show no number.
        items(listOf("Rangefinder", "Film", "Cinema", "Digital")) { family ->
          EditorNavigationTab(
            label = family,
            selected = selectedFamily == family,
            count = null
          ) {
            if (selectedFamily != family) {
              selectedFamily = family
              scope.launch { scroller.animateScrollTo(0) }
            }
          }
        }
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
        // In the short wide layout the comparison controls are not drawn here.
        if (!shortWide) comparisonControls()
        // One row: the group tabs scroll, the effects and reset actions stay at the right.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the tabs only the width left after the effects and reset actions,
            // so those actions are never pushed off screen.
            Row(Modifier.weight(1f).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // A group tab shows as selected only while Recipes is not open, so a group tab and
                // the Recipes tab are never selected together. The activity mark lights when any
                // tool in the group is active for the current recipe and crop.
                for ((g, tools) in EditorDefaults.groups) EditorNavigationTab(g, group.value == g && tool.value != "Recipes", null, tools.any { EditorDefaults.active(recipe.value, it, crop.value) }) { selectGroup(g, m, lastTools, group) }
                EditorNavigationTab("Recipes", tool.value == "Recipes", null, false) { setRecipesTool(m) }
            }
            // Each tap flips the overview between shown and hidden.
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
            // The categories are added as items of this row's lazy scope, which is passed in as
            // the last argument.
            categoryTabs(tool, group, focusManager, keyboard, m, recipe, crop, this)
        }

        // Collection controls, hidden in the short wide layout.
        if (!shortWide) libraryControls()

        // The details viewport takes the leftover height, with scroll edges above
        // and below it. It is keyed by the tool so each tool gets its own viewport.
        EditorScrollEdge(scroller, top = true)
        // Keying on the tool throws away this subtree's composition when the tool changes. The
        // scroller comes from outside the key, so its position is shared across tools rather than
        // reset here.
        key(tool.value) {
            ScrollViewport(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                tag = "editor_details_viewport",
            ) {
            toolContentsBox(
                toolContents, tool, scroller, shortWide, comparisonControls, libraryControls, m,
                focusManager, keyboard, editorSearch, showKeyboard, recipe,
                selectedTexture, selectedTune, lut, crop, group,
                searchFocused, context, location, nearby, collection, source, family,
                master, libraryTransitionGuard
            )
            }
        }
        // This edge reads the same scroller as the top edge.
        EditorScrollEdge(scroller, top = false)

        // Recipe and Done actions, hidden while typing a colour.
        if (!typingColour) Column(Modifier.fillMaxWidth().background(ink)) {
            // Both actions take weight 1f, so they split the row's width equally.
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Action("Save my recipe", modifier = Modifier.weight(1f)) { onSaveSignature(recipe, recipeName, showRecipeSheet) }
                Action("Done", primary = true, modifier = Modifier.weight(1f)) { onApply(m) }
            }
        }
}

@Composable
private fun TitleAction(
    title: String,
    active: Boolean,
    onClick: () -> Unit
) {
    val alpha by animateFloatAsState(
        if (active) 1f else 0f,
        spring(Spring.DampingRatioMediumBouncy),
        label = "titleAction"
    )

    Box(
        modifier = Modifier
            .size(48.dp)
            .graphicsLayer {
                // The box turns two full circles as alpha goes from 0 to 1, so it ends upright in
                // both states. The bouncy spring overshoots 1, so the rotation and scale briefly
                // go past their end values before settling.
                rotationZ = alpha * 720f
                // Scale runs from 0.7 when inactive to 1.0 when active. For example, alpha 0.5
                // gives 0.85.
                scaleX = .7f + alpha * .3f
                scaleY = .7f + alpha * .3f
            }
            .border(.22.dp, MaterialTheme.colorScheme.onBackground.copy(.18f), RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha * .52f), RoundedCornerShape(18.dp))
            .clickable(enabled = title.isNotBlank(), onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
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

// The numbered names that the lambdas below give the state helpers above.
private fun editorContentLambda3(crop: State<Crop>) = cropOf(crop)
private fun editorContentLambda8(name: MutableState<String>) = nameOf(name)
private fun editorContentLambda9(name: MutableState<String>, value: String) = setName(name, value)
private fun editorContentLambda12(previewHidden: MutableState<Boolean>) = isPreviewHidden(previewHidden)
private fun editorContentLambda16(naming: MutableState<Boolean>, value: Boolean) = setNaming(naming, value)
private fun editorContentLambda19(effectsOverview: MutableState<Boolean>, value: Boolean) = setEffectsOverview(effectsOverview, value)
private fun editorContentLambda22(libraryGuard: MutableState<Boolean>, value: Boolean) = setLibraryGuard(libraryGuard, value)

// The dialog buttons below name their content `text`.
@Composable private fun DialogTextButton(onClick: () -> Unit, enabled: Boolean = true, text: @Composable RowScope.() -> Unit) =
    DialogTextButton(onClick, enabled = enabled, content = text)

// Side-by-side layout: the preview keeps its crop aspect ratio and takes at most
// 45% of the width, the details column fills the rest.
@Composable
private fun BoxWithConstraintsScope.EditorContentLambda237Lambda236Lambda234(
    crop: State<Crop>,
    preview: @Composable (Modifier) -> Unit,
    previewHidden: MutableState<Boolean>,
    details: @Composable ColumnScope.() -> Unit,
) {
                // The 20dp taken off first is the Row's spacing, so 45% applies only to the width
                // left for content. With maxWidth 820dp, maxHeight 400dp and ratio 1.5, this gives
                // min(360dp, 600dp) = 360dp. In a short, wide box, the height bound wins instead.
                val previewWidth = minOf((maxWidth - 20.dp) * 0.45f,
                    maxHeight * editorContentLambda3(crop).ratio)
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.Top) {
                    // When hidden, neither the preview nor its spacing is laid out, and the
                    // weighted column takes the whole row.
                    if (!editorContentLambda12(previewHidden)) preview(Modifier.width(previewWidth).fillMaxHeight())
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        details()
                    }
                }
}

/**
 * Dismiss handlers only clear their flag, so closing a dialog changes no other state.
 */
private fun EditorContentLambda239Lambda238(effectsOverview: MutableState<Boolean>) =
    editorContentLambda19(effectsOverview, false)

private fun EditorContentLambda241Lambda240(naming: MutableState<Boolean>) =
    editorContentLambda16(naming, false)

@Composable
private fun EditorContentLambda247(name: MutableState<String>) {
    OutlinedTextField(value = editorContentLambda8(name),
        onValueChange = { EditorContentLambda247Lambda246Lambda245(name, it) },
        label = { Text("Name") },
        singleLine = true)
}

// Names are capped at 30 characters.
private fun EditorContentLambda247Lambda246Lambda245(name: MutableState<String>, it: String) =
    editorContentLambda9(name, it.take(30))

@Composable
private fun EditorContentLambda244(
    m: AppModel,
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) {
    // Names that are empty or only whitespace keep Save disabled.
    DialogTextButton(onClick = {
        EditorContentLambda244Lambda243Lambda242(m, r, name, naming)
    }, enabled = editorContentLambda8(name).isNotBlank(), text = {
        Text("Save")
    }
    )
}

private fun EditorContentLambda244Lambda243Lambda242(
    m: AppModel,
    r: State<Recipe>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
) =
    m.task {
        // The recipe saved is whatever r holds when the task runs. The dialog closes only after
        // saveRecipe returns.
        SaveAndApply(m, r, name, naming)()
    }

@Composable
private fun EditorContentLambda250(naming: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        EditorContentLambda250Lambda249Lambda248(naming)
    }, text = {
        Text("Cancel")
    }
    )
}

private fun EditorContentLambda250Lambda249Lambda248(naming: MutableState<Boolean>) =
    editorContentLambda16(naming, false)

private fun EditorContentLambda252Lambda251(libraryGuard: MutableState<Boolean>) =
    editorContentLambda22(libraryGuard, false)

@Composable
private fun EditorContentLambda255(m: AppModel, libraryGuard: MutableState<Boolean>) {
    DialogTextButton(onClick = {
        EditorContentLambda255Lambda254Lambda253(m, libraryGuard)
    }, text = {
        Text("Continue")
    }
    )
}

// Closes the library guard and applies the "recipes" target.
private fun EditorContentLambda255Lambda254Lambda253(m: AppModel, libraryGuard: MutableState<Boolean>) {
                        // The guard is cleared before apply runs.
                        editorContentLambda22(libraryGuard, false)
                        m.apply("recipes")
}

@Composable
fun EditorNavigationTab(
    label: String,
    selected: Boolean,
    count: Int? = null,
    changed: Boolean = false,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 64.dp)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab
            )
            .semantics(mergeDescendants = true) {
                // Only a tab with a count gets a spoken description naming the number as palettes;
                // without one, the merged child texts are what gets read.
                count?.let { contentDescription = "$label, $count palettes" }
            }
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                label,
                color = if (selected) acid else paper,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 21.sp
            )
            if (changed) Text("•", color = acid)
            count?.let {
                Text(
                    "$it",
                    modifier = Modifier
                        .background(panel, RoundedCornerShape(6.dp))
                        .padding(horizontal = 5.dp),
                    color = if (selected) acid else muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
        // The underline always takes its 2dp, transparent when unselected, so selecting a tab
        // never changes its height.
        Spacer(
            Modifier
                .width(24.dp)
                .height(2.dp)
                .background(
                    if (selected) acid else Color.Transparent,
                    RoundedCornerShape(1.dp)
                )
        )
    }
}

/**
 * An 8dp ink strip that shades the edge of scrolled content only while more content lies past that
 * edge.
 */
@Composable
private fun EditorScrollEdge(scroll: ScrollState, aboveContent: Boolean) {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .background(ink)
            .drawWithContent {
                if (aboveContent) {
                    // At the top of the scroll there is nothing hidden above, so only the ink
                    // background shows.
                    if (scroll.value <= 0) {
                        drawRect(
                            Color.Transparent,
                            size = Size(size.width, size.height)
                        )
                        return@drawWithContent
                    }
                } else if (scroll.value >= scroll.maxValue - 1) {
                    drawRect(
                        Color.Transparent,
                        size = Size(size.width, size.height)
                    )
                    return@drawWithContent
                }
                // Opaque ink sits on the outer edge of the strip and fades toward the content
                // side. Above the content that runs top to bottom, below it bottom to top.
                val start = if (aboveContent) {
                    Offset.Zero
                } else {
                    Offset(0f, size.height)
                }
                val end = if (aboveContent) {
                    Offset(0f, size.height)
                } else {
                    Offset.Zero
                }
                drawRect(
                    Brush.verticalGradient(
                        listOf(
                            ink.copy(alpha = .86f),
                            Color.Transparent
                        ),
                        start.y,
                        end.y
                    ),
                    size = Size(size.width, size.height)
                )
            }
    )
}

// The details column names the edge's side `top`.
@Composable private fun ColumnScope.EditorScrollEdge(scroll: ScrollState, top: Boolean) = EditorScrollEdge(scroll, aboveContent = top)

@Composable
fun Adjustment(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    percent: Boolean = true,
    neutral: Float = 1f,
    signed: Boolean = false,
    onValue: (Float) -> Unit
) {
    val editor = LocalEditModel.current

    // The slider's haptic "clicks": one tick each time the value crosses a
    // twentieth of a unit. Starts at the current value so opening the panel
    // does not itself tick.
    val context = LocalContext.current
    val view = LocalView.current
    // toInt truncates toward zero, so 0.37 falls in bucket 7, while both -0.04 and 0.04 fall in
    // bucket 0.
    var bucket by remember { mutableIntStateOf((value * 20).toInt()) }

    // The tap detector below restarts only when label or neutral change, so it reads the latest
    // callback through this state instead of keeping the first one.
    val latestOnValue = rememberUpdatedState(onValue)

    Column(Modifier.padding(horizontal = 18.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f).padding(end = 12.dp),
                fontSize = 16.sp,
                lineHeight = 23.sp
            )
            val shown = if (percent) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale. For
                // example, 0.25 reads "25%", and 0.5 with percent off reads "0.50".
                String.format(Locale.US, "%.0f%%", value * 100f)
            } else {
                String.format(Locale.US, "%.2f", value)
            }
            val readout = if (signed) {
                // Clamped to at least 0.001 so a neutral equal to the range end cannot
                // divide by zero. With range 0..2 and neutral 1, a value of 1.5 shows
                // "+50"; only the part above neutral sets the scale.
                val denominator = (range.endInclusive - neutral).coerceAtLeast(0.001f)
                "%+d".format(((value - neutral) / denominator * 100f).toInt())
            } else shown
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            ) {
                Text(
                    readout,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // beginAdjustment is called on every value change, and endAdjustment once when the drag
        // finishes. With no editor both are skipped, and the value still reaches onValue.
        Slider(
            value = value,
            onValueChange = { v ->
                editor?.beginAdjustment()
                onValue(v)
                val b = (v * 20).toInt()
                // Only ticks when the shared haptic preference is on, read live.
                if (b != bucket &&
                    context.getSharedPreferences("kachik", android.content.Context.MODE_PRIVATE)
                        .getBoolean("haptics", true)
                ) {
                    // The bucket advances only when a tick fires. With haptics off it keeps its
                    // old value, so the first move after turning them back on can tick at once.
                    bucket = b
                    @Suppress("DEPRECATION")
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            },
            onValueChangeFinished = {
                editor?.endAdjustment()
            },
            valueRange = range,
            // A tap on the slider resets it to the neutral value
            modifier = Modifier.pointerInput(label, neutral) {
                detectTapGestures { latestOnValue.value(neutral) }
            }.semantics(mergeDescendants = false) {
                contentDescription = label
                customActions = listOf(
                    // The reset action reads the newest callback rather than the one captured
                    // when the semantics were built.
                    CustomAccessibilityAction("Reset $label") {
                        // Reset sets neutral directly, without beginAdjustment or endAdjustment
                        // around it.
                        latestOnValue.value(neutral)
                        true
                    },
                )
            },
        )
    }
}

/** Switches to the given group and restores the tool last used in it. */
private fun selectGroup(
    label: String,
    m: AppModel,
    lastTools: Map<String, String>,
    groupDelegate: MutableState<String>,
) {
    setGroup(groupDelegate, label)
    // getValue throws if the label has no entry, so every group label needs a remembered tool
    // before it can be selected.
    m.tool.value = lastTools.getValue(label)
}

/**
 * The group is left unchanged, so leaving Recipes falls back to that group's tool list.
 */
private fun setRecipesTool(
    m: AppModel,
) { m.tool.value = "Recipes" }

/** Shows the effects overview. */
private fun showEffectsOverview(
    effectsOverviewDelegate: MutableState<Boolean>,
) { setEffectsOverview(effectsOverviewDelegate, true) }

private fun categoryTabs(tool: State<String>, group: MutableState<String>, focusManager: FocusManager, keyboard: SoftwareKeyboardController?, m: AppModel, recipe: State<Recipe>, crop: State<Crop>, row: LazyListScope) =
    row.addToolItems(tool, group, focusManager, keyboard, m, recipe, crop)

/**
 * While "Recipes" is the current tool, the row shows only that chip and ignores the group.
 * Otherwise an unknown group makes getValue throw.
 */
private fun LazyListScope.addToolItems(
    toolDelegate: State<String>,
    groupDelegate: MutableState<String>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    m: AppModel,
    rDelegate: State<Recipe>,
    cropDelegate: State<Crop>,
) {
    // Receiver: LazyListScope for this row.
    val tools = if (toolOf(toolDelegate) == "Recipes") listOf("Recipes") else EditorDefaults.groups.getValue(groupOf(groupDelegate))
    // Tool names double as item keys, so names within one group must be unique, because duplicate
    // keys make the lazy list throw.
    items(tools, key = { it }) { tool -> // Renders one tool row button.
        FilterChip(selected = toolOf(toolDelegate) == tool, onClick = SelectTool(tool, focusManager, keyboard, m, toolDelegate), label = { Text(tool) })
    }
}

/**
 * Saved panel state is keyed only by tool name, so two tools with the same name would share it.
 */
@Composable
private fun BoxScope.toolContentsBox(
    toolContents: SaveableStateHolder,
    toolDelegate: State<String>,
    scroller: ScrollState,
    shortWide: Boolean,
    comparisonControls: @Composable () -> Unit,
    collectionControls: @Composable () -> Unit,
    m: AppModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchDelegate: MutableState<String>,
    keyboardVisibleDelegate: State<Boolean>,
    rDelegate: State<Recipe>,
    selectedTextureDelegate: MutableState<String>,
    selectedTuneDelegate: MutableState<TuneControl>,
    lut: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    cropDelegate: State<Crop>,
    groupDelegate: MutableState<String>,
    searchFocusedDelegate: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<String, Boolean>,
    nearbyDelegate: MutableState<List<Spot>>,
    collectionDelegate: MutableState<String>,
    sourceDelegate: State<Bitmap?>,
    familyDelegate: MutableState<String>,
    masterDelegate: State<Bitmap?>,
    libraryGuardDelegate: MutableState<Boolean>,
) {
    // Receiver: BoxScope of the scroll viewport; tool state is saved per tool name.
    toolContents.SaveableStateProvider(toolOf(toolDelegate)) {
        EditorToolPanel(scroller, toolDelegate, shortWide, comparisonControls, collectionControls, m, focusManager, keyboard, searchDelegate, keyboardVisibleDelegate, rDelegate, selectedTextureDelegate, selectedTuneDelegate, lut, cropDelegate, groupDelegate, searchFocusedDelegate, context, location, nearbyDelegate, collectionDelegate, sourceDelegate, familyDelegate, masterDelegate, libraryGuardDelegate)
    }
}

// Handlers and item content used by the editor screen's controls.

// The handlers below read the editor's states through these names.
private fun recipeValue(r: State<Recipe>) = recipeOf(r)
private fun cropValue(crop: State<Crop>) = cropOf(crop)
private fun selectedTuneValue(selectedTune: MutableState<TuneControl>) = selectedTuneOf(selectedTune)
private fun groupValue(group: MutableState<String>) = groupOf(group)

internal fun onTuneChanged(m: AppModel, selectedTune: MutableState<TuneControl>, r: State<Recipe>, it: Float) {
    m.draft.value = selectedTuneValue(selectedTune).set(recipeValue(r), it)
}

internal fun onPickLut(lut: ManagedActivityResultLauncher<Array<String>, *>) {
    lut.launch(arrayOf("*/*"))
}

internal fun onResetDraft(m: AppModel, r: State<Recipe>) {
    // Stores the result of copy() rather than the instance held by r.
    m.draft.value = recipeValue(r).copy()
}

// Aspect-ratio choices for the crop row.
internal fun LazyListScope.ratioItems(m: AppModel, crop: State<Crop>) {
    // Each value is width over height, e.g. 3:4 gives 3 / 4 = 0.75 and 9:16 gives 9 / 16 = 0.5625.
    val ratios = listOf("3:4" to 0.75f, "4:5" to 0.8f, "9:16" to 0.5625f, "1:1" to 1f)
    items(ratios) { (label, r) ->
        Card(
            onClick = { m.draftCrop.value = cropOf(crop).copy(ratio = r) }
        ) { Text(label, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), fontWeight = FontWeight.SemiBold) }
    }
}

internal fun onRotateCrop(m: AppModel, crop: State<Crop>) {
    // Rotation steps by a quarter turn and wraps, so 270 becomes (270 + 90) % 360 = 0.
    m.draftCrop.value = cropValue(crop).copy(rotation = (cropValue(crop).rotation + 90) % 360)
}

internal fun onResetCrop(m: AppModel) {
    // A default Crop() drops both the chosen aspect and the rotation.
    m.draftCrop.value = Crop()
}

private fun recipesValue(recipes: State<List<Recipe>>): List<Recipe> = recipes.value

internal fun onPickStyle(m: AppModel, s: Recipe) {
    m.compare.value = "Your style"
    m.draft.value = s
}

// Name and summary of a saved style.
@Composable
internal fun StyleHeader(s: Recipe) {
    Column(Modifier.padding(16.dp)) {
        Text(s.name, fontWeight = FontWeight.Bold)
        Text(s.summary(), color = muted)
    }
}

/**
 * Opens the guard unconditionally, without the unchanged-draft check that onOpenLibrary makes.
 */
internal fun onOpenLibraryGuard(libraryGuard: MutableState<Boolean>) {
    setLibraryGuard(libraryGuard, true)
}

internal fun onResetPanel(m: AppModel, group: MutableState<String>) {
    m.resetPanel(groupValue(group))
}

internal fun onSaveSignature(r: State<Recipe>, name: MutableState<String>, naming: MutableState<Boolean>) {
    saveSignature(r, name, naming)
}

internal fun onApply(m: AppModel) {
    m.apply()
}

internal fun onCancelEditor(m: AppModel) {
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibrary(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    // Leaves without asking only when both the draft recipe and the draft crop equal the applied
    // values; any difference in either opens the guard instead.
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

internal fun onTogglePreview(previewHidden: MutableState<Boolean>) {
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

internal fun onOpenSettings(m: AppModel) {
    m.settings("editor")
}

internal fun onCancelEditorAlt(m: AppModel) {
    m.cancelEditor()
}

// Leaves for the library only when nothing was changed; otherwise asks first.
internal fun onOpenLibraryAlt(m: AppModel, r: State<Recipe>, crop: State<Crop>, libraryGuard: MutableState<Boolean>) {
    if (recipeValue(r) == m.recipe.value && cropValue(crop) == m.crop.value) {
        m.screen.value = "recipes"
    } else {
        setLibraryGuard(libraryGuard, true)
    }
}

internal fun onTogglePreviewAlt(previewHidden: MutableState<Boolean>) {
    setPreviewHidden(previewHidden, !isPreviewHidden(previewHidden))
}

internal fun onOpenSettingsAlt(m: AppModel) {
    m.settings("editor")
}

// Lists the nearby spots. Picking one copies its look ID into the draft and closes the list.
@Composable
fun nearbySpotsDialog(m: AppModel, r: State<Recipe>, nearby: MutableState<List<Spot>>) {
    // An empty list doubles as the closed state, so every path out of the dialog clears the list
    // rather than using a separate flag.
    if (nearby.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { nearby.value = emptyList() },
            title = { Text("Nearby spots", color = WhiteText) },
            text = {
                Column {
                    for (spot in nearby.value) {
                        DialogTextButton({
                            // Reads r at click time, so the copy starts from its current value
                            // rather than the one seen when the list was composed.
                            val rec = r.value
                            m.draft.value = rec.copy(lookID = spot.lookID)
                            nearby.value = emptyList()
                        }) {
                            Text("${spot.name} · ${spot.region}")
                        }
                    }
                }
            },
            confirmButton = {
                DialogTextButton({ nearby.value = emptyList() }) { Text("Dismiss", color = WhiteTextDim) }
            },
        )
    }
}

// Asks before leaving the editor for the recipe library. Leaving resets the draft and the
// draft crop to the saved recipe and crop.
@Composable
fun libraryGuardDialog(m: AppModel, libraryGuard: MutableState<Boolean>) {
    if (libraryGuard.value) {
        AlertDialog(
            onDismissRequest = { libraryGuard.value = false },
            confirmButton = {
                Column {
                    DialogTextButton({
                        libraryGuard.value = false
                        // Both the recipe and the crop are reset, so the library never receives
                        // half-discarded edits.
                        m.draft.value = m.recipe.value
                        m.draftCrop.value = m.crop.value
                        m.screen.value = "recipes"
                    }) { Text("Discard changes", color = WhiteText) }
                    // Only closes the dialog and leaves the draft as it is.
                    DialogTextButton({ libraryGuard.value = false }) { Text("Keep editing", color = WhiteTextDim) }
                }
            },
        )
    }
}

// The scrolling column of the editor: the panel of the active tool
// (recipes, misclicks, characters, crop, year, texture, adjust, colour)
// and the reset action for the current group at the bottom.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorToolPanel(
    scroller: ScrollState,
    toolState: State<String>,
    shortWide: Boolean,
    comparisonControls: @Composable (() -> Unit),
    collectionControls: @Composable (() -> Unit),
    model: AppModel,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    searchState: MutableState<String>,
    keyboardVisibleState: State<Boolean>,
    recipeState: State<Recipe>,
    selectedTextureState: MutableState<String>,
    selectedTuneState: MutableState<TuneControl>,
    lutLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    cropState: State<Crop>,
    groupState: MutableState<String>,
    searchFocusedState: MutableState<Boolean>,
    context: Context,
    locationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    nearbyState: MutableState<List<Spot>>,
    collectionState: MutableState<String>,
    sourceState: State<Bitmap?>,
    familyState: MutableState<String>,
    masterState: State<Bitmap?>,
    libraryGuardState: MutableState<Boolean>
) {
    // The test tag carries the active tool's name, for example "editor_tool_Crop".
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("editor_tool_" + toolState.value)
            .verticalScroll(scroller)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // In a short, wide layout the comparison and collection controls move into this scrolling
        // column, above the tool panel.
        if (shortWide) {
            comparisonControls()
            collectionControls()
        }
        // Every tool except Recipes shows a tip for the current group.
        if (toolState.value != "Recipes") {
            EditingTip(model, groupState.value)
        }

        when (toolState.value) {
            "Recipes" -> {
                // The recipe list is collected only while the lifecycle is at least STARTED.
                val recipes by model.repo.recipes.collectAsStateWithLifecycle()
                // With no saved recipes, a prompt takes the place of the list.
                if (recipes.isEmpty()) Note("Your first recipe starts here. Save this mix, give it a name, and shoot with it again.")
                // Tapping a recipe makes it the draft in one undo step, so the edits made
                // before it can still be stepped back to afterwards.
                recipes.forEach { recipe ->
                    Surface(
                        onClick = {
                            onPickStyle(model, recipe)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = panel
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(recipe.name, fontWeight = FontWeight.Bold)
                            Text(
                                "${recipe.camera.character} · ${recipe.era} · ${recipe.lookID} · ${recipe.texture.preset}",
                                style = MaterialTheme.typography.bodySmall,
                                color = DimInk
                            )
                        }
                    }
                }
                // This only raises the library guard flag. Opening the library is left to whoever
                // observes it.
                Action("Open recipe library", onClick = {
                    libraryGuardState.value = true
                })
                RecipeExercise(model, recipeState.value)
            }
            "Misclick" -> {
                Text(
                    if (recipeState.value.misclick.enabled) MisclickDesigns.get(
                        recipeState.value.misclick.kind
                    ).title else "Misclicks off",
                    fontWeight = FontWeight.Bold
                )
                // Entirely off — no accident
                val candidates = listOf(
                    Candidate(
                        "off", "Off", "No accident",
                        recipeState.value.copy(misclick = recipeState.value.misclick.copy(enabled = false))
                    ),
                ) + Catalogue.misclicks.map { (id, name) ->
                    Candidate(
                        id, name, MisclickDesigns.get(id).control,
                        recipeState.value.copy(
                            misclick = recipeState.value.misclick.copy(enabled = true, kind = id)
                        )
                    )
                }
                // The id "off" stands for a disabled misclick and matches the first candidate.
                // Turning misclicks off changes only `enabled`, so the last kind stays in the
                // recipe and comes back when one is picked again.
                val selected =
                    if (recipeState.value.misclick.enabled) recipeState.value.misclick.kind else "off"
                // Each candidate carries the full recipe it would apply. The callback rebuilds
                // that recipe from the chosen id.
                Candidates(
                    candidates,
                    selected,
                    sourceState.value
                ) { id ->
                    model.apply(
                        if (id == "off") recipeState.value.copy(misclick = recipeState.value.misclick.copy(enabled = false))
                        else recipeState.value.copy(misclick = recipeState.value.misclick.copy(enabled = true, kind = id))
                    )
                }
                if (recipeState.value.misclick.enabled) {
                    val design = MisclickDesigns.get(recipeState.value.misclick.kind)
                    Text(design.title, fontWeight = FontWeight.Bold)
                    Note(design.detail)
                    // The strength slider resets to 0.65.
                    Adjustment(
                        design.control, recipeState.value.misclick.strength, 0f..1f,
                        defaultValue = 0.65f
                    ) { model.apply(recipeState.value.copy(misclick = recipeState.value.misclick.copy(strength = it))) }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One choice per pattern of the design; the kind and strength stay.
                        itemsIndexed(design.patterns) { index, pattern ->
                            Choice(pattern, recipeState.value.misclick.pattern == index, onClick = ResetCompare(model, index, recipeState))
                        }
                        item {
                            // The kind is swapped for the design's alternate, the next design in
                            // the catalogue. The strength stays the same.
                            Action("Generate new") {
                                model.apply(recipeState.value.copy(misclick = recipeState.value.misclick.copy(kind = design.alternate)))
                            }
                        }
                    }
                }
                Note("One optional accident. Your original stays clean.")
            }
            "Character" -> {
                // `first` throws NoSuchElementException when nothing matches. The recipe's camera
                // character must always be one of Catalogue.characters, or this panel crashes.
                val character = Catalogue.characters.first { it.id == recipeState.value.camera.character }
                Text(character.name, fontWeight = FontWeight.Bold)
                Note("Choosing a Character starts with Clean Light, 2026 and its recommended texture. Mix Colour and Year afterward.")
                Candidates(
                    Catalogue.characters.filter {
                        // Only "off" and the characters of the current family are offered.
                        it.id == "off" || it.family == familyState.value
                    }.map {
                        Candidate(
                            it.id, it.name, if (it.id == "off") "Your colour and year" else it.family,
                            recipeState.value.withCharacter(it)
                        )
                    },
                    recipeState.value.camera.character,
                    sourceState.value
                ) { id -> model.apply(recipeState.value.withCharacter(Catalogue.characters.first { it.id == id })) }
                val selected = Catalogue.characters.first { it.id == recipeState.value.camera.character }
                Text(selected.name, fontWeight = FontWeight.Bold)
                Note(selected.detail)
                // With no character there is nothing to weaken, so the strength slider is hidden.
                if (selected.id != "off") Adjustment("Character strength", recipeState.value.camera.strength, 0f..1f) {
                    model.apply(recipeState.value.copy(camera = recipeState.value.camera.copy(strength = it)))
                }
                Note("Original Kachik camera character. These are not manufacturer LUTs.")
            }
            "Crop" -> {
                Note("Choose your composition. Your clean original stays untouched.")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A frame counts as selected when its default crop, built from the current
                    // crop, has the same ratio as the frame.
                    items(Catalogue.crops) { crop ->
                        val selectedFrame = crop.defaultCrop(cropState.value)
                            .ratio == crop.ratio
                        Surface(
                            onClick = SetCrop(model, crop.ratio, cropState),
                            shape = RoundedCornerShape(12.dp),
                            color = if (selectedFrame) acid else panel,
                            border = androidx.compose.foundation.BorderStroke(
                                1.dp,
                                if (selectedFrame) acid else line
                            )
                        ) {
                            Column(
                                Modifier.padding(
                                    horizontal = 14.dp,
                                    vertical = 10.dp
                                )
                            ) {
                                Text(
                                    crop.label,
                                    fontWeight = FontWeight.Bold,
                                    color = if (selectedFrame) Night else Color.Unspecified
                                )
                                Text(
                                    crop.detail,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = if (selectedFrame) Night else DimInk
                                )
                            }
                        }
                    }
                }
                // Rotation is offered only once a master bitmap exists.
                if (masterState.value != null) Action("Rotate 90°") { onRotateCrop(model, cropState) }
                // Reset goes back to the default crop: 3:4 and no rotation.
                Action("Reset crop") { onResetCrop(model) }
            }
            "Year" -> {
                val era = recipeState.value.era
                // The recipe's era must be a year in Catalogue.years, or `first` throws. Every
                // lookup of the era below relies on the same rule.
                val selected = Catalogue.years.first { it.year == recipeState.value.era }
                Text("${era} · ${selected.name}", fontWeight = FontWeight.Bold)
                Note(Catalogue.years.first { it.year == recipeState.value.era }.detail)
                Candidates(
                    Catalogue.years
                        .map { year ->
                            Candidate(
                                year.year.toString(),
                                year.year.toString(),
                                year.name,
                                recipeState.value.copy(era = year.year)
                            )
                        },
                    recipeState.value.era.toString(),
                    sourceState.value
                ) { id -> model.apply(recipeState.value.copy(era = id.toInt())) }
                val active = Catalogue.years.first { it.year == recipeState.value.era }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        active.year.toString(),
                        color = acid,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(active.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                Note(active.detail)
                Note("A custom Texture replaces the Year's grain. Its colour and contrast stay.")
            }
            "Texture" -> {
                Text(recipeState.value.texture.preset, fontWeight = FontWeight.Bold)
                Note("Your texture replaces Year grain. Era colour and contrast stay.")
                Candidates(
                    Catalogue.textures.map {
                        Candidate(
                            it, it, "Texture",
                            recipeState.value.copy(texture = Texture.preset(it))
                        )
                    },
                    recipeState.value.texture.preset,
                    sourceState.value
                ) { id -> model.apply(recipeState.value.copy(texture = Texture.preset(id))) }
                val texture = recipeState.value.texture
                val labels =
                    listOf("Grain", "Grain size", "Grain softness", "Noise", "Colour noise", "Shadow bias", "Noise reduction")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(labels) { label ->
                        Surface(
                            onClick = { selectedTextureState.value = label },
                            shape = RoundedCornerShape(12.dp),
                            color = if (label == selectedTextureState.value) acid else panel,
                            border = androidx.compose.foundation.BorderStroke(
                                1.dp,
                                if (label == selectedTextureState.value) acid else line
                            )
                        ) {
                            Text(
                                label,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontWeight = FontWeight.Bold,
                                color = if (label == selectedTextureState.value) Night else Color.Unspecified
                            )
                        }
                    }
                }
                // Any label not named here, in practice "Noise reduction", reads `reduction`. The
                // update block below uses the same fallback, so a new label must be added to the
                // label list and to all three `when` blocks.
                val value = when (selectedTextureState.value) {
                    "Grain" -> texture.grain
                    "Grain size" -> texture.size
                    "Grain softness" -> texture.softness
                    "Noise" -> texture.noise
                    "Colour noise" -> texture.chroma
                    "Shadow bias" -> texture.shadows
                    else -> texture.reduction
                }
                // The slider's reset value for each texture control: grain size 1, softness 0.15,
                // shadow bias 0.7, and 0 for grain, noise, colour noise and reduction.
                val neutral = when (selectedTextureState.value) {
                    "Grain size" -> 1f
                    "Grain softness" -> .15f
                    "Shadow bias" -> .7f
                    else -> 0f
                }
                // Grain size runs from 0.5 to 3 and shows its raw value. Every other texture
                // control runs from 0 to 1 and shows as a percentage.
                Adjustment(
                    selectedTextureState.value,
                    value,
                    if (selectedTextureState.value == "Grain size") .5f..3f else 0f..1f,
                    displayPercent = selectedTextureState.value != "Grain size",
                    defaultValue = neutral
                ) { amount ->
                    val updated = when (selectedTextureState.value) {
                        "Grain size" -> texture.copy(size = amount)
                        "Grain softness" -> texture.copy(softness = amount)
                        "Shadow bias" -> texture.copy(shadows = amount)
                        "Grain" -> texture.copy(grain = amount)
                        "Noise" -> texture.copy(noise = amount)
                        "Colour noise" -> texture.copy(chroma = amount)
                        else -> texture.copy(reduction = amount)
                    }
                    // The change goes to the draft; the slider makes one drag a single undo step.
                    model.apply(recipeState.value.copy(texture = updated))
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // These presets change only size, softness, noise and chroma. Grain, shadow
                    // bias and noise reduction keep their current values.
                    Action("Organic") {
                        model.apply(
                            recipeState.value.copy(
                                texture = texture.copy(
                                    size = 1.7f,
                                    softness = .65f,
                                    noise = .30f,
                                    chroma = .42f
                                )
                            )
                        )
                    }
                    Action("Digital") {
                        model.apply(
                            recipeState.value.copy(
                                texture = texture.copy(
                                    size = .9f,
                                    softness = .05f,
                                    noise = .72f,
                                    chroma = .10f
                                )
                            )
                        )
                    }
                    // Unlike Organic and Digital, this replaces the whole texture with the "Mild
                    // Grain" preset, so every texture field is reset.
                    Action("Quiet") { model.apply(recipeState.value.copy(texture = Texture.preset("Mild Grain"))) }
                }
            }
            "Adjust" -> {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(TuneControl.entries.toList()) { control ->
                        Surface(
                            onClick = { selectedTuneState.value = control },
                            shape = RoundedCornerShape(12.dp),
                            color = if (control == selectedTuneState.value) acid else panel,
                            border = androidx.compose.foundation.BorderStroke(
                                1.dp,
                                if (control == selectedTuneState.value) acid else line
                            )
                        ) {
                            Text(
                                control.title,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontWeight = FontWeight.Bold,
                                color = if (control == selectedTuneState.value) Night else Color.Unspecified
                            )
                        }
                    }
                }
                val control = selectedTuneState.value
                // Every tune control except Strength is drawn as a signed slider around its
                // neutral value.
                Adjustment(
                    control.title,
                    control.value(recipeState.value),
                    control.range,
                    defaultValue = control.neutral,
                    signed = control != TuneControl.Strength
                ) { onTuneChanged(model, selectedTuneState, recipeState, it) }
                Note("Drag across your photo to adjust. Double-tap the photo or slider to reset this adjustment.")
                Action(if (recipeState.value.grade == null) "Import .cube LUT" else "Replace .cube LUT") {
                    lutLauncher.launch(
                        arrayOf("application/octet-stream", "*/*")
                    )
                }
                // Removal is offered only while a custom LUT is set. Clearing `grade` leaves the
                // rest of the recipe as it is.
                if (recipeState.value.grade != null) Action("Remove custom LUT") {
                    model.apply(recipeState.value.copy(grade = null))
                }
            }
            "Colour" -> {
                // The recipe's lookID must be one of Catalogue.palettes, or `first` throws. This
                // uses the whole catalogue, so a search that hides the active palette still finds
                // it here.
                val selected = Catalogue.palettes.first { it.id == recipeState.value.lookID }
                Text(selected.name, fontWeight = FontWeight.Bold)
                Note(Catalogue.palettes.first { it.id == recipeState.value.lookID }.note)
                val query = searchState.value
                OutlinedTextField(
                    value = query,
                    onValueChange = {
                        searchState.value = it
                    },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { searchFocusedState.value = it.hasFocus },
                    label = {
                        Text("Find a place, feeling or camera")
                    },
                    trailingIcon = {
                        // Nearby palettes need the location permission first.
                        TextButton(onClick = {
                            if (ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // With coarse location already granted, nearby palettes are
                                // looked up directly.
                                findNearby(context, model, nearbyState)
                            } else {
                                // Without the permission, only the request is launched.
                                // nearbyState is not set on this path.
                                locationLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                            }
                        }) { Text("Nearby") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }),
                    singleLine = true
                )
                // A palette must belong to the selected collection. A blank query keeps every
                // palette in it. Otherwise the query is matched case-insensitively against the
                // name, place, and the name, region and palette text of each spot with this
                // lookID. For example, "harbour" keeps a palette whose spot region contains
                // "Harbour".
                val choices = Catalogue.palettes.filter { palette ->
                    palette.collection == collectionState.value && (query.isBlank() ||
                            // A search also matches the names of the spots tied to a palette.
                            (palette.name + " " + palette.place + " " + Catalogue.spots.filter { it.lookID == palette.id }
                                .joinToString { "${it.name} ${it.region} ${it.palette}" })
                                .contains(query, true))
                }
                Candidates(
                    choices.map {
                        Candidate(
                            it.id, it.name, it.place,
                            recipeState.value.copy(lookID = it.id)
                        )
                    },
                    recipeState.value.lookID,
                    sourceState.value
                ) { id ->
                    if (keyboardVisibleState.value) {
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }
                    model.apply(recipeState.value.copy(lookID = id))
                }
                val active = Catalogue.palettes.first { it.id == recipeState.value.lookID }
                Text("${active.name} · ${active.place}", fontWeight = FontWeight.Bold)
                Note(active.note)
                // Every spot tied to the active palette is listed under it.
                Catalogue.spots.filter { it.lookID == active.id }.forEach {
                    Note("${it.name} · ${it.region}\n${it.palette}")
                }
                Adjustment("Colour strength", recipeState.value.amount, 0f..1f) {
                    model.apply(recipeState.value.copy(amount = it))
                }
            }
        }

        // The reset button appears only when resetting the current group would change something.
        // EditorDefaults.reset is applied to the current recipe and crop, and the result is
        // compared with the untouched value. A group already at its defaults shows no button, and
        // Recipes never shows one.
        if (toolState.value != "Recipes") {
            val resetCurrent = EditorDefaults.reset(
                EditorValue(recipeState.value, cropState.value),
                groupState.value
            ) != EditorValue(recipeState.value, cropState.value)
            if (resetCurrent) {
                Action("Reset ${groupState.value}", modifier = Modifier.fillMaxWidth()) {
                    onResetPanel(model, groupState)
                }
            }
        }
    }
}

// A tool's edit changes the draft; AppModel.apply(destination) is what commits it.
private fun AppModel.apply(r: Recipe) { draft.value = r }

// The tool panels name the reset value defaultValue and the percent readout displayPercent.
@Composable private fun Adjustment(label: String, value: Float, range: ClosedFloatingPointRange<Float>, defaultValue: Float, displayPercent: Boolean = true, signed: Boolean = false, onValue: (Float) -> Unit) =
    Adjustment(label, value, range, displayPercent, defaultValue, signed, onValue)

// The alternate of a misclick design is the next design in the catalogue, wrapping at the end.
private val MisclickDesign.alternate: String
    get() = MisclickDesigns.all[(MisclickDesigns.all.indexOf(this) + 1) % MisclickDesigns.all.size].id

// A frame of the Crop panel: its name, what it suits, and its width over height.
private class CropFrame(val label: String, val detail: String, val ratio: Float) { fun defaultCrop(current: Crop) = current.copy(ratio = ratio) }

private val Catalogue.crops: List<CropFrame>
    get() = listOf(
        CropFrame("3:4", "Classic photo", 0.75f),
        CropFrame("4:5", "Portrait post", 0.8f),
        CropFrame("9:16", "Full-screen story", 0.5625f),
        CropFrame("1:1", "Square", 1f),
    )

@Composable
fun Candidates(items: List<Candidate>, selected: String, source: Bitmap?, choose: (String) -> Unit) {
    val density = LocalDensity.current
    // Cards widen with larger font scales but never shrink below 112dp, so small font settings
    // keep the base width.
    val cardWidth = 112.dp * density.fontScale.coerceAtLeast(1f)
    val textMeasurer = rememberTextMeasurer()
    val textWidthPx = with(density) { cardWidth.roundToPx() }
    val baseText = MaterialTheme.typography.bodyLarge
    val titleStyle =
        baseText.copy(
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
    val subtitleStyle =
        MaterialTheme.typography.bodyLarge.copy(
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    // Uses the largest line count among all titles so every card reserves the same title height.
    // An empty list gives 1.
    val requiredTitleLines =
        remember(items.map { it.title }, textWidthPx, titleStyle, textMeasurer) {
            items.maxOfOrNull { candidate ->
                textMeasurer.measure(
                    text = AnnotatedString(candidate.title),
                    style = titleStyle,
                    constraints = Constraints(maxWidth = textWidthPx),
                ).lineCount
            } ?: 1
        }
    val requiredSubtitleLines =
        remember(items.map { it.subtitle }, textWidthPx, subtitleStyle, textMeasurer) {
            items.maxOfOrNull { candidate ->
                textMeasurer.measure(
                    text = AnnotatedString(candidate.subtitle),
                    style = subtitleStyle,
                    constraints = Constraints(maxWidth = textWidthPx),
                ).lineCount
            } ?: 1
        }
    // An id that matches no item, or an empty list, falls back to index 0.
    val selectedIndex = items.indexOfFirst { it.id == selected }.coerceAtLeast(0)
    // Starts at the selected card so the first frame is already near it before the animated
    // centering.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex)
    // Re-centers whenever the selection, the set of ids or the card width changes.
    LaunchedEffect(selected, items.map { it.id }, cardWidth) {
        // Wait one frame so the viewport is laid out, then center the selected card.
        withFrameNanos { }
        val visibleWidth = listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
        val itemWidth = with(density) { cardWidth.roundToPx() }
        // A negative scroll offset puts the card's start this far from the viewport start.
        // Example: a 1080px viewport and a 336px card give 372px. A viewport narrower than the
        // card gives 0.
        val centeredOffset = ((visibleWidth - itemWidth) / 2).coerceAtLeast(0)
        if (items.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex, -centeredOffset)
        }
    }
    BoxWithConstraints { candidatesContent(
        cardWidth,
        listState,
        items,
        selected,
        choose,
        source,
        requiredTitleLines
    ) }
}

// Shadow and hairline at a scroll edge, fading in over the first 12dp of remaining scroll.
private fun ContentDrawScope.drawEditorScrollEdge(
    aboveContent: Boolean,
    horizontalScrollState: ScrollState,
) {
    val distanceFromEdge =
        if (aboveContent) {
            horizontalScrollState.value
        } else {
            // With no forward scroll left, the far edge gets no shadow.
            if (horizontalScrollState.canScrollForward) {
                horizontalScrollState.maxValue - horizontalScrollState.value
            } else {
                0
            }
        }
    // Example: 6dp of remaining scroll gives a fade of 0.5.
    val fade = (distanceFromEdge / 12.dp.toPx()).coerceIn(0f, 1f)
    // Also returns when fade is NaN.
    if (!(fade > 0f)) return
    val edgeY = if (aboveContent) 0f else size.height
    val innerY = if (aboveContent) size.height else 0f
    drawRect(
        brush =
            Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.22f * fade), Color.Transparent),
                startY = edgeY,
                endY = innerY,
            ),
    )
    drawLine(
        color = paper.copy(alpha = 0.1f * fade),
        start = Offset(0f, edgeY),
        end = Offset(size.width, edgeY),
        strokeWidth = 1.dp.toPx(),
    )
}

@Composable
private fun BoxWithConstraintsScope.candidatesContent(
    cardWidth: Dp, listState: LazyListState, candidates: List<Candidate>, selected: String,
    choose: (String) -> Unit, source: Bitmap?, titleLines: Int,
) {
    // With maxWidth 360dp and cardWidth 280dp, each side gets 40dp; a card wider than the box gets
    // 0dp, because negative padding is rejected.
    LazyRow(
        state = listState,
        // pads each side by half the leftover width so a single card sits centred
        contentPadding = PaddingValues(horizontal = ((maxWidth - cardWidth) / 2).coerceAtLeast(0.dp)),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        flingBehavior = rememberSnapFlingBehavior(listState),
    ) {
        items(
            items = candidates,
            key = { c -> c.id },
        ) { c ->
            candidateItemContent(candidates, c, cardWidth, selected, choose, titleLines, source)
        }
    }
}

/**
 * One card of the row: the candidate's recipe rendered small on the source photo, when there is
 * one, above its title and subtitle. The selected card is outlined in acid; a tap chooses it.
 */
@Composable
private fun candidateItemContent(
    candidates: List<Candidate>, c: Candidate, cardWidth: Dp, selected: String,
    choose: (String) -> Unit, titleLines: Int, source: Bitmap?,
) {
    Surface(
        onClick = { choose(c.id) },
        modifier = Modifier.width(cardWidth),
        shape = RoundedCornerShape(14.dp),
        color = panel,
        border = BorderStroke(2.dp, if (c.id == selected) acid else line),
    ) {
        Column {
            if (source != null) RenderedPhoto(
                source, c.recipe, null,
                Modifier.fillMaxWidth().aspectRatio(source.width.toFloat() / source.height),
                maxEdge = 320, thumbnail = true,
            )
            Column(Modifier.padding(10.dp)) {
                Text(c.title, fontWeight = FontWeight.SemiBold, minLines = titleLines, maxLines = titleLines)
                Text(c.subtitle, style = MaterialTheme.typography.bodySmall, color = muted)
            }
        }
    }
}

/**
 * Renders [source] with [r] and [crop] and shows it, or a spinner until a bitmap is ready.
 * [maxEdge] is handed to the renderer as the size cap. [conflate] drops stale intermediate
 * recipe values so only the newest recipe gets rendered.
 */
@Composable
fun RenderedPhoto(
    source: Bitmap, r: Recipe, crop: Crop?, modifier: Modifier = Modifier,
    maxEdge: Int = 900, thumbnail: Boolean = false,
) {
    // Not keyed, so after a source or crop change the old bitmap stays shown until the new render
    // finishes.
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    // The running effect reads the recipe through this holder, so a new recipe reaches the
    // existing collector without restarting it.
    val recipeState = rememberUpdatedState(r)
    // keyed on the source/crop/cap (NOT the recipe): ONE collector that renders the latest recipe.
    LaunchedEffect(source, crop, maxEdge) {
        // Emits the current recipe once, then again whenever it changes; while a render runs,
        // conflate keeps only the latest pending value.
        snapshotFlow { recipeState.value }
            .conflate()
            .collect { recipe ->
                try {
                    // Thumbnails wait briefly, so a row scrolled past quickly renders less.
                    if (thumbnail) delay(90L)
                    bmp = withContext(RenderDispatch.dispatcher) { PhotoRenderer.render(source, recipe, crop, maxEdge) }
                } catch (_: Throwable) {
                    // leave the previous (or null → spinner) bitmap up on failure.
                }
            }
    }
    // A local copy lets the null check smart-cast the delegated property.
    val shot = bmp
    if (shot != null) {
        Image(
            bitmap = shot.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(modifier = modifier.background(panel), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        }
    }
}
