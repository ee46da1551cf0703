package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun EditorScreen(m: AppModel) {
    // Every panel in the editor reads the one model.
    CompositionLocalProvider(LocalEditModel provides m) { EditorContent(m) }
}

@Composable
private fun EditorContent(m: AppModel) {
    val d by m.draft.collectAsStateWithLifecycle()
    val crop by m.draftCrop.collectAsStateWithLifecycle()
    val tool by m.tool.collectAsStateWithLifecycle()
    val compare by m.compare.collectAsStateWithLifecycle()
    val master by m.master.collectAsStateWithLifecycle()
    var name by remember { mutableStateOf("") }
    var previewHidden by rememberSaveable { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    var effectsOverview by remember { mutableStateOf(false) }
    var libraryGuard by remember { mutableStateOf(false) }
    var family by rememberSaveable { mutableStateOf("kachik") }
    var collection by rememberSaveable { mutableStateOf("signature") }
    var search by rememberSaveable { mutableStateOf("") }
    var searchFocused by remember { mutableStateOf(false) }
    var nearby by remember { mutableStateOf<List<String>>(emptyList()) }
    var group by rememberSaveable {
        // Starts on the group holding the current tool, else "Looks".
        mutableStateOf(EditorDefaults.groups.entries.firstOrNull { tool in it.value }?.key ?: "Looks")
    }
    // The tool last used in each group, restored when the group is picked again.
    val lastTools = remember { mutableMapOf("Looks" to "Colour", "Effects" to "Texture", "Adjust" to "Adjust") }
    var selectedTune by rememberSaveable { mutableStateOf("brilliance") }
    var selectedTexture by rememberSaveable { mutableStateOf("leatherette") }
    // Runs on every tool change, including ones made outside this screen. A tool in no group
    // leaves the group and lastTools as they are.
    LaunchedEffect(tool) {
        EditorDefaults.groups.entries.firstOrNull { tool in it.value }?.let {
            group = it.key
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
    val keyboardVisible by remember(ime, density) { derivedStateOf { ime.getBottom(density) > 0 } }
    // The colour keyboard panel needs all three: the Colour tool, a focused search field and a
    // visible IME.
    val typingColour = tool == "Colour" && searchFocused && keyboardVisible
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
        if (!ok) {
            Toast.makeText(context, context.getString(R.string.location_permission_needed), Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred over network; with neither enabled the user is told and no fix is
        // requested.
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                Toast.makeText(context, context.getString(R.string.location_off), Toast.LENGTH_SHORT).show()
                return@rememberLauncherForActivityResult
            }
        }
        // The callback runs on the main executor, so the Toast and m.place run on the main thread.
        // A null location means no fix was obtained.
        lm.getCurrentLocation(provider, null, context.mainExecutor) { loc ->
            if (loc == null) {
                Toast.makeText(context, context.getString(R.string.location_no_fix), Toast.LENGTH_SHORT).show()
            } else {
                m.place(loc.latitude, loc.longitude)
                Toast.makeText(
                    context,
                    context.getString(R.string.location_set, "%.5f".format(loc.latitude), "%.5f".format(loc.longitude)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    val lut = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        m.importLut(context, uri)
    }
    // produceState keeps its last value when a key changes, so the old picture stays on screen
    // until a new master or snapshot arrives. Polling stops on the first non-null snapshot or when
    // a key change cancels this run.
    val source by produceState<Bitmap?>(null, master, m.editorFrom, tool) {
        // Use the master when it is ready; otherwise poll for a model snapshot until one arrives.
        master?.let { value = it; return@produceState }
        while (isActive) {
            // The snapshot is taken off the main thread and retried every 150 ms while it returns
            // null.
            withContext(Dispatchers.Default) { m.snapshot() }?.let { value = it; return@produceState }
            delay(150)
        }
    }

    // Push the draft's crop into the model after every successful composition.
    SideEffect {
        // Precedence is unlocked free rect, then a snap pick, then the circle, then no crop. A
        // snap pick or circle with no bitmap gives null, since both rects are sized from the
        // bitmap's width and height.
        m.cropRect = if (crop.unlocked) crop.rect else if (crop.snapPick > 0) {
            val bitmap = crop.bitmap
            if (bitmap == null) null else SnapCrop.rect(bitmap.width, bitmap.height, crop.snapPick)
        } else if (crop.circle && crop.bitmap != null) {
            SnapCrop.circleRect(crop.bitmap.width, crop.bitmap.height)
        } else null
        // True only on the circle branch above, so the circle flag never goes with a free or
        // snapped rect.
        m.cropCircle = crop.circle && !crop.unlocked && crop.snapPick == 0
    }

    LaunchedEffect(tool, windowSize, textScale, crop.ratio, previewHidden) {
        // Waiting one frame lets the tool rail lay out with the new size, text scale, ratio or
        // preview state before its layoutInfo is read; reading it earlier would test the old
        // positions.
        withFrameNanos { }
        // indexOf returns -1 for a tool not in the rail, which the check below skips.
        val index = Catalogue.tools.indexOf(tool)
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
        // Picture on top, the active tool's controls below.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth().weight(.50f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Card(Modifier.fillMaxSize().weight(1f), shape = RectangleShape) {
                    Box(
                        Modifier.fillMaxSize().clipToBounds().hideWhen(previewHidden).padding(10.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        source?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
                    }
                }
                if (compare) PanelSlider(m.compareSplit, { m.compareSplit = it }, 0f, 1f, 22.dp, "%.2f", true, Modifier.padding(start = 4.dp))
                else VSliderSpacer()
            }

            // A group rail, a tool rail and the active tool's controls.
            Card(Modifier.fillMaxWidth().weight(.50f)) {
              Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    EditorDefaults.groups.keys.forEach { currentGroup ->
                        SelectableRow(currentGroup == group, currentGroup, {
                            group = currentGroup
                            // getValue throws for a group with no entry; entries exist for the
                            // three seeded groups and any group the tool effect has recorded.
                            m.setTool(lastTools.getValue(currentGroup))
                        })
                    }
                }
                LazyRow(state = categoryRow, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(Catalogue.tools) { item ->
                        SelectableRow(item == tool, item, {
                            // Dropping focus and the keyboard first stops typingColour from
                            // carrying over to the next tool.
                            focusManager.clearFocus()
                            keyboard?.hide()
                            m.setTool(item)
                        })
                    }
                }
                // Any en dash in a mesh label is shown as a plain hyphen.
                val meshOptions = TextureMesh.options.map { stringResource(it.labelRes).replace("–", "-") }
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(scroller),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (tool == "Tune") AutoEnhanceRow()
                    if (tool == "Colour") ColourSearchField(search, { search = it }, Modifier.fillMaxWidth().onFocusChanged { searchFocused = it.isFocused })
                    // Keyed by tool, so each tool's saved control state is kept while another tool
                    // is shown.
                    toolContents.SaveableStateProvider(tool) {
                        ToolControls(tool, m, familyRow, selectedTexture, { selectedTexture = it }, meshOptions, compare)
                    }
                    // While the colour keyboard is open it takes this button's place.
                    if (!typingColour) PanelButton(stringResource(R.string.panel_save), { name = ""; naming = true }, Modifier.fillMaxWidth(), enabled = !compare)
                }
                if (typingColour) ColourKeyboardPanel(search, { search = it }, Modifier.fillMaxWidth().weight(1f))
              }
            }
        }
    }
    if (effectsOverview) EffectsOverview(m) { effectsOverview = false }
    if (naming) KachikDialog(
        onDismiss = { naming = false },
        confirm = { Button({ naming = false; if (name.isNotBlank()) m.savePreset(name.trim()) }) { Text(stringResource(R.string.save)) } },
        title = { Text(stringResource(R.string.preset_prompt)) },
        content = { FocusField(name, { name = it }) },
        buttons = { OutlinedButton({ naming = false }) { Text(stringResource(R.string.cancel)) } }
    )
    if (libraryGuard) KachikDialog(
        onDismiss = { libraryGuard = false },
        confirm = { KachikButton(stringResource(R.string.overwrite), { libraryGuard = false; m.saveToLibrary(m.libraryPath(), validateOldLibraryPath = false) }) },
        title = { Text(stringResource(R.string.save), fontWeight = FontWeight.SemiBold) },
        content = { Text(stringResource(R.string.library_save_exists)) },
        buttons = { KachikButton(stringResource(R.string.cancel), { libraryGuard = false }) }
    )
    // The dialog stays open while the list is non-empty; clearing it closes the dialog.
    if (nearby.isNotEmpty()) KachikDialog(
        onDismiss = { nearby = emptyList() },
        confirm = { KachikButton(stringResource(R.string.cancel), { nearby = emptyList() }) },
        title = { Text(stringResource(R.string.library_subfolders)) },
        content = {
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                // No row is ever shown selected; picking one saves to that folder and closes the
                // dialog.
                nearby.forEach { folder -> KachikRadioRow(false, { m.saveToLibrary(folder); nearby = emptyList() }, folder) }
            }
        }
    )
}
