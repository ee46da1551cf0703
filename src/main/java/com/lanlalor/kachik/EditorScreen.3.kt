package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable
fun BoxWithConstraintsScope.editorContentLayout(
    tool: State<Tool>,
    m: AppModel,
    selectedTune: MutableState<String?>,
    crop: State<CropDraft?>,
    master: State<ImageData?>,
    r: State<ImageData?>,
    compare: State<ImageData?>,
    typingColour: Boolean,
    familyRow: LazyListState,
    family: MutableState<Int>,
    scope: CoroutineScope,
    scroller: ScrollState,
    collection: MutableState<Int>,
    categoryRow: LazyListState,
    group: MutableState<EffectGroup>,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    lastTools: Map<EffectGroup, Tool>,
    effectsOverview: MutableState<Boolean>,
    toolContents: SaveableStateHolder,
    search: MutableState<String>,
    keyboardVisible: State<Boolean>,
    selectedTexture: MutableState<String?>,
    lut: ManagedActivityResultLauncher<String?, Uri?>,
    searchFocused: MutableState<Boolean>,
    context: Context,
    location: ManagedActivityResultLauncher<Array<String>, Boolean>,
    nearby: MutableState<Boolean?>,
    source: State<Bitmap?>,
    libraryGuard: MutableState<Int?>,
    name: MutableState<String>,
    naming: MutableState<Int?>,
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
        previewPane(tool, m, selectedTune, crop, master, r, compare, modifier)
    }
    val comparisonControls: @Composable () -> Unit = {
                    if (typingColour) {
                        // While a colour is being typed, a split comparison with a fixed 1.55
                        // aspect ratio replaces the single image.
                        SplitCompare(m, modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 8.dp, bottom = 8.dp).fillMaxWidth().aspectRatio(1.55f), compare = compare.value)
                    } else {
                        // The placeholder stays between 72dp and a text-scaled 128dp, and shows a
                        // spinner until a comparison image exists.
                        Box(Modifier.semantics { defaultPhotoStatus(compare.value != null) }.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 8.dp, bottom = 8.dp).heightIn(min = 72.dp, max = 128.dp * fontScale).background(panel, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                            if (compare.value != null) Image(compare.value!!.bitmap.asImageBitmap(), "Preview", Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).padding(8.dp), contentScale = ContentScale.Fit)
                            else CircularProgressIndicator(Modifier.size(22.dp), color = clay)
                        }
                    }
    }
    val collectionControls: @Composable () -> Unit = {
                        if (isStyleCollection(tool.value)) {
                            // This state is remembered inside the branch, so it leaves composition
                            // and resets to the start whenever the tool stops being a style
                            // collection.
                            val collectionRow = rememberLazyListState()
                            LazyRow(
                                state = collectionRow,
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 14.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Keying by entry name keeps chip identity stable across
                                // recompositions.
                                itemsIndexed(StyleCollection.entries, key = { _, item -> item.name }) { index, item ->
                                    val group = item.group
                                    // Selection compares the chip's group, not its index, so every
                                    // collection that shares a group shows as selected together.
                                    FilterChip(
                                        selected = family.value == group,
                                        onClick = { family.value = group; collection.value = index; adjust(scroller, collectionRow, index, scope) },
                                        label = { Text(item.label, style = MaterialTheme.typography.labelLarge) },
                                        leadingIcon = { Icon(group.icon, null, Modifier.size(18.dp)) },
                                        border = BorderStroke(1.dp, if (family.value == group) sage else Color(0xFFD8D3C8)),
                                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = sage.copy(.16f), selectedLabelColor = sage)
                                    )
                                }
                            }
                            // This row reuses the caller's familyRow state, so its scroll position
                            // survives switching between the two branches.
                            LazyRow(
                                state = familyRow,
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 14.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) { itemsIndexed(collectionTools(collection.value), key = { _, item -> item.name }) { index, item -> ToolChip(item, tool.value == item) { adjust(scroller, familyRow, index, scope) } } }
                        } else {
                            // Outside style collections, the familyRow state drives the collection
                            // tabs instead of the tool list.
                            LazyRow(
                                state = familyRow,
                                modifier = Modifier.fillMaxWidth().semantics { collectionTabs(collectionTabLabels) },
                                contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                itemsIndexed(StyleCollection.entries, key = { _, item -> item.name }) { index, item ->
                                    val group = item.group
                                    FilterChip(selected = family.value == group, onClick = { family.value = group; collection.value = index; adjust(scroller, familyRow, index, scope) },
                                        label = { Text(label(group), style = MaterialTheme.typography.labelLarge) },
                                        leadingIcon = { Icon(group.icon, null, Modifier.size(18.dp)) },
                                        border = BorderStroke(1.dp, if (family.value == group) sage else Color(0xFFD8D3C8)),
                                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = sage.copy(.16f), selectedLabelColor = sage))
                                }
                            }
                        }
    }
    // The height threshold grows with text size, so at scale 1.3 a wide layout counts as short
    // below 546dp.
    val shortWide = wide && maxHeight < 420.dp * fontScale
    val details: @Composable ColumnScope.() -> Unit = @Composable {
                // The enclosing ColumnScope is passed last so the details content can use
                // column-only modifiers such as weight.
                detailsContent(shortWide, comparisonControls, categoryRow, tool, group, r, crop, focusManager, keyboard, m, collectionControls, scroller, typingColour, lastTools, effectsOverview, toolContents, search, keyboardVisible, selectedTexture, selectedTune, lut, searchFocused, context, location, nearby, collection, source, family, master, libraryGuard, name, naming, this)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // In portrait at 1.5x text or larger, the header splits into two rows so the title and the
        // four actions are not squeezed into one line.
        if (!wide && fontScale >= 1.5f) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(ink), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                IconAction(Icons.Outlined.Close, "Cancel editing") {
                    m.back()
                }
                Text("Your style", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).background(ink), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // If there is a result or an applied crop, this sets the library guard to 1
                // instead of switching screens, so unsaved work is not left without a step in
                // between.
                TextButton({ if (r.value != null || crop.value?.applied == true) libraryGuard.value = 1 else m.showLibrary() }) { Text("Library", color = Color.White, style = MaterialTheme.typography.titleMedium) }
                IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { previewHidden.value = !previewHidden.value }
                IconAction(Icons.Outlined.Settings, "Settings") { m.screen = Screen.Settings }
            }
        } else { Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).background(ink), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { IconAction(Icons.Outlined.Close, "Cancel editing") { m.back() }; Text("Your style", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold); TextButton({ if (r.value != null || crop.value?.applied == true) libraryGuard.value = 1 else m.showLibrary() }) { Text("Library", color = Color.White, style = MaterialTheme.typography.titleMedium) }; IconAction(if (previewHidden.value) Icons.Outlined.Visibility else Icons.Outlined.VisibilityOff, if (previewHidden.value) "Show preview" else "Hide preview") { previewHidden.value = !previewHidden.value }; IconAction(Icons.Outlined.Settings, "Settings") { m.screen = Screen.Settings } }
        }
        if (wide) {
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                Row(
                    Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // In the wide layout the details column has a fixed width of 340dp, and the
                    // preview takes the remaining width.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxHeight().width(340.dp)
                    ) {
                        details()
                    }
                    // While a crop draft exists, the wide layout shows the preview even when it is
                    // hidden. The portrait branch checks only the hidden flag.
                    if (crop.value != null || !previewHidden.value) Box(
                        Modifier.fillMaxHeight().weight(1f).padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) { preview(Modifier) }
                }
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
