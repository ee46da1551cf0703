package com.lanlalor.kachik

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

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

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EditorContent(
    m: AppModel,
    state: EditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    imeVisible: Boolean,
    titleAction: @Composable () -> Unit
) {
    // The header adds 12dp below the padding supplied through LocalContentPadding, keeping it
    // clear of whatever that padding reserves at the top.
    val content = LocalContentPadding.current
    val context = LocalContext.current
    // The result callback is empty, so granting the permission does not run findNearby. The next
    // tap on the nearby icon, now granted, does.
    val location = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    val r by m.draft.collectAsState()
    // onPick is created once per composition, and this wrapper lets it read the current keyboard
    // visibility when the pick happens.
    val keyboardVisible by rememberUpdatedState(imeVisible)
    var search by remember { mutableStateOf("") }
    var searchFocused by remember { mutableStateOf(false) }
    // The texture slider picks its field by matching this label as a string. Any label not named
    // in the when below edits t.detail.
    var selectedTexture by remember { mutableStateOf("Grain") }
    var selectedTune by remember { mutableStateOf(TuneControl.entries.first()) }
    var nearby by remember { mutableStateOf(emptyList<Spot>()) }

    fun findNearby() {
        // The result replaces the list entirely, and an empty result hides the nearby line.
        nearby = m.nearby(context)
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = content.calculateTopPadding() + 12.dp, start = 20.dp, end = 20.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Focus is cleared and the keyboard hidden after switching screens, so the search
            // field does not keep the keyboard open over Home.
            Back { m.nav.value = Screen.Home; focusManager.clearFocus(); keyboard?.hide() }

            Spacer(Modifier.weight(1f))

            Box(
                Modifier.padding(end = 12.dp),
                contentAlignment = Alignment.Center
            ) { titleAction() }

            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(.35f))
                    .clickable {
                        // Focus and keyboard are dropped before navigating to Share, so the
                        // keyboard does not linger into the next screen.
                        focusManager.clearFocus()
                        keyboard?.hide()
                        m.nav.value = Screen.Share
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Share,
                    "Share",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }

        // Only this column scrolls, so the header row with back, title action and share stays
        // fixed.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
        Text("Adjust", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text("Change one visual jigsaw piece. The preview updates immediately.", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)

        Card(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(3.dp)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RecipeSummary(r, state.selection, true, false, state.presets.favorites)
                Preview(state.palette, r, state.compareRecipe, state.missing, state.ready)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            listOf("Activity", "Piece", "Recipe").forEach { tab ->
                val open = state.tab == tab
                Box(
                    Modifier.weight(1f).height(38.dp)
                        .background(if (open) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, RoundedCornerShape(18.dp))
                        .border(2.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(18.dp))
                        .clickable { m.tab.value = tab },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        tab,
                        color = if (open) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }

        when (state.tab) {
            "Piece" -> Card(Modifier.fillMaxWidth().animateContentSize(), RoundedCornerShape(20.dp), CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(3.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text("Strength", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        // toInt truncates, so a strength of 0.999 shows as 99% and only exactly
                        // 1.0 shows 100%.
                        Text("${(r.strength * 100).toInt()}%", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    }
                    Slider(
                        value = r.strength,
                        onValueChange = {
                            m.draft.value = r.copy(strength = it)
                        },
                        valueRange = 0f..1f,
                        colors = SliderDefaults.colors(
                            thumbColor = MaterialTheme.colorScheme.primary,
                            activeTrackColor = MaterialTheme.colorScheme.primary,
                            inactiveTrackColor = MaterialTheme.colorScheme.outline
                        )
                    )

                    Text("Character", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    Characters(state.collected, state.collectionEnabled, r.character, { id ->
                        m.compare.value = "Your style"
                        // first throws NoSuchElementException if no catalogue character has this
                        // id.
                        m.draft.value = r.withCharacter(Catalogue.characters.first { it.id == id })
                    }) { m.nav.value = Screen.Hunt }

                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text("3D depth", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Text("${(r.camera.amount * 100).toInt()}%", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    }
                    Slider(
                        value = r.camera.amount,
                        onValueChange = {
                            m.draft.value = r.copy(camera = r.camera.copy(amount = it))
                        },
                        valueRange = 0f..1f,
                        colors = SliderDefaults.colors(
                            thumbColor = MaterialTheme.colorScheme.primary,
                            activeTrackColor = MaterialTheme.colorScheme.primary,
                            inactiveTrackColor = MaterialTheme.colorScheme.outline
                        )
                    )

                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text("Size", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Text("${r.size}px", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    }
                    // The sizes are 64, 72, 80 and so on up to 128, which makes nine options
                    // compared against r.size as text.
                    Segmented((64..128 step 8).map { it.toString() }, r.size.toString()) {
                        m.compare.value = "Your style"
                        m.draft.value = r.copy(size = it.toInt())
                    }
                    // The note appears for 104, 112, 120 and 128, the sizes above the 96px upload
                    // limit.
                    if (r.size > 96) {
                        Text(
                            "Upload is limited to 96px; the larger view is reproduced from its style.",
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            "Recipe" -> Card(Modifier.fillMaxWidth().animateContentSize(), RoundedCornerShape(20.dp), CardDefaults.cardColors(MaterialTheme.colorScheme.surface), elevation = CardDefaults.cardElevation(3.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val textureControls = TextureControl.entries
                    val t = r.texture

                    // An edited texture is no longer the preset it started from
                    fun change(texture: Texture) {
                        m.draft.value = r.copy(texture = texture.copy(name = "Your texture"))
                    }

                    Text("Texture", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    Segmented(Texture.presets, t.name) {
                        m.compare.value = "Your style"
                        // A preset pick replaces the whole texture, including variation and every
                        // slider field.
                        m.draft.value = r.copy(texture = Texture.preset(it))
                    }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        items(textureControls) { control ->
                            Choice(control.label, selectedTexture == control.label) { selectedTexture = control.label }
                        }
                    }

                    // The fixed 170dp height with its own scroll keeps long texture panels from
                    // pushing the controls below further down.
                    Column(
                        Modifier.fillMaxWidth().height(170.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(22.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(22.dp))
                            .padding(horizontal = 14.dp)
                            .verticalScroll(rememberScrollState()),
                        Arrangement.spacedBy(8.dp)
                    ) {
                        Text(selectedTexture, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)

                        // Texture fields use a 0 to 4 range, unlike the 0 to 1 sliders elsewhere
                        // on this screen.
                        Slider(
                            value = when (selectedTexture) {
                                "Grain size" -> t.grainSize
                                "Grain softness" -> t.grainSoftness
                                "Shadow bias" -> t.shadowBias
                                "Grain" -> t.grain
                                "Noise" -> t.noise
                                "Colour noise" -> t.colourNoise
                                else -> t.detail
                            },
                            onValueChange = {
                                change(
                                    when (selectedTexture) {
                                        "Grain size" -> t.copy(grainSize = it)
                                        "Grain softness" -> t.copy(grainSoftness = it)
                                        "Shadow bias" -> t.copy(shadowBias = it)
                                        "Grain" -> t.copy(grain = it)
                                        "Noise" -> t.copy(noise = it)
                                        "Colour noise" -> t.copy(colourNoise = it)
                                        else -> t.copy(detail = it)
                                    }
                                )
                            },
                            valueRange = 0f..4f,
                            colors = SliderDefaults.colors(
                                thumbColor = MaterialTheme.colorScheme.primary,
                                activeTrackColor = MaterialTheme.colorScheme.primary,
                                inactiveTrackColor = MaterialTheme.colorScheme.outline
                            )
                        )
                    }

                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Action("Try another pattern") {
                            // The variation cycles 0, 1, 2 and then back to 0. This bypasses
                            // change(), so the texture keeps its current name.
                            m.draft.value = r.copy(texture = t.copy(variation = (t.variation + 1) % 3))
                        }
                        Action("Reset") {
                            // Reset replaces the texture with Texture(), including its default
                            // name and variation.
                            m.draft.value = r.copy(texture = Texture())
                        }
                    }

                    Text("Wrong click", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    // "off" is offered ahead of the pattern ids. While misclick is disabled, "off"
                    // is shown as selected whatever kind is stored.
                    Segmented(listOf("off") + Style.patterns.map { it.id }, if (r.misclick.enabled) r.misclick.kind else "off") {
                        m.compare.value = "Your style"
                        m.draft.value = r.copy(
                            misclick = r.misclick.copy(
                                enabled = it != "off",
                                // "off" keeps the last chosen kind so switching back restores it
                                kind = if (it == "off") r.misclick.kind else it
                            )
                        )
                    }

                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text("Intensity", color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                        Text("${(r.misclick.amount * 100).toInt()}%", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    }
                    Slider(
                        value = r.misclick.amount,
                        onValueChange = {
                            m.draft.value = r.copy(misclick = r.misclick.copy(amount = it))
                        },
                        valueRange = 0f..1f,
                        colors = SliderDefaults.colors(
                            thumbColor = MaterialTheme.colorScheme.primary,
                            activeTrackColor = MaterialTheme.colorScheme.primary,
                            inactiveTrackColor = MaterialTheme.colorScheme.outline
                        )
                    )

                    // The pattern chooser appears only when the stored kind is a known
                    // Style.patterns id.
                    val accident = Style.patterns.firstOrNull { it.id == r.misclick.kind }
                    if (accident != null) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                            itemsIndexed(accident.patterns) { index, _ ->
                                Choice("${index + 1}", r.misclick.pattern == index) {
                                    m.draft.value = r.copy(misclick = r.misclick.copy(pattern = index))
                                }
                            }
                        }
                    }

                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        items(TuneControl.entries.toList()) { control ->
                            Choice(control.name, selectedTune == control) { selectedTune = control }
                        }
                    }
                }
            }

            else -> {
                OutlinedTextField(
                    search,
                    modifier = Modifier.fillMaxWidth().onFocusChanged { searchFocused = it.isFocused },
                    keyboardActions = KeyboardActions {
                        // The IME action only dismisses focus and the keyboard. The query itself
                        // updates on every keystroke.
                        focusManager.clearFocus()
                        keyboard?.hide()
                    },
                    onValueChange = { search = it },
                    singleLine = true,
                    shape = RoundedCornerShape(18.dp),
                    colors = minecraftFieldColors(),
                    trailingIcon = {
                        IconAction(Icons.Outlined.NearMe, "Nearby palettes") {
                            // Coarse location is enough here, and the search runs only when that
                            // permission is already granted.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                findNearby()
                            } else {
                                location.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                            }
                        }
                    }
                )

                if (nearby.isNotEmpty()) {
                    // joinToString uses its default ", " separator, so two spots render as "name
                    // region, name region".
                    Text(nearby.joinToString { "${it.name} ${it.region}" }, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp)
                }

                ListCard(
                    "Minecraft activity",
                    if (search.isBlank()) m.station.value else state.matches,
                    empty = if (search.isNotBlank()) "No palette or style matches '$search'." else "Open a Minecraft screen with jigsaw fragments to see candidates.",
                    onPick = {
                        if (keyboardVisible) {
                            focusManager.clearFocus()
                            keyboard?.hide()
                        }

                        m.compare.value = "Your style"
                        m.draft.value = r.copy(palette = it)
                    }
                )
            }
        }

        Text(
            "Palettes travel as shareable Kachik style codes.",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
        }
    }
}
