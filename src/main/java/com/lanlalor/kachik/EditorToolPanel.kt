/*
 * Draws the body of the editor's tool sheet: one scrolling column whose content is chosen by the
 * active tool's name, followed by a reset button for the current group. Most edits build a copy of
 * the current recipe and pass it to the private AppModel.apply, which only replaces the draft.
 * Crop, rotation, tune and reset changes go through helper functions instead. Panels offer
 * Candidates, each carrying the recipe it would produce and shown against the source bitmap, plus
 * Adjustment sliders. Several panels look up catalogue entries with `first`, so the recipe must
 * always hold ids the catalogue contains.
 */
package com.lanlalor.kachik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.lazy.itemsIndexed

// The scrolling column of the editor: the panel of the active tool
// (recipes, misclicks, characters, crop, year, texture, adjust, colour)
// and the reset action for the current group at the bottom.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditorToolPanel(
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
            // Both slots are composed here only in the short, wide layout; in any other layout
            // this column leaves them out.
            comparisonControls()
            collectionControls()
        }
        // Every tool except Recipes shows a tip for the current group.
        if (toolState.value != "Recipes") {
            // EditingTip receives the group, not the tool. The same group value also decides the
            // reset button at the bottom.
            EditingTip(model, groupState.value)
        }

        // A tool name not listed below draws no panel. The tip and the reset check still run,
        // because both exclude only "Recipes".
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
                        // Each row shows the recipe name in bold and, beneath it, the character,
                        // era, lookID and texture preset joined by middle dots.
                        Column(Modifier.padding(12.dp)) {
                            Text(recipe.name, fontWeight = FontWeight.Bold)
                            Text(
                                "${recipe.camera.character} · ${recipe.era} · ${recipe.lookID} · ${recipe.texture.preset}",
                                style = MaterialTheme.typography.bodySmall,
                                color = muted
                            )
                        }
                    }
                }
                // This only raises the library guard flag. Opening the library is left to whoever
                // observes it.
                Action("Open recipe library", onClick = {
                    libraryGuardState.value = true
                })
                // RecipeExercise sits below the library button and receives the recipe value read
                // during this composition.
                RecipeExercise(model, recipeState.value)
            }
            "Misclick" -> {
                // The heading shows the title of the active design, or "Misclicks off" while
                // misclicks are disabled. Once a design is active, the same title is repeated
                // further down.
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
                // The design's details, its strength slider, its patterns and the Generate new
                // button appear only while misclicks are enabled.
                if (recipeState.value.misclick.enabled) {
                    val design = MisclickDesigns.get(recipeState.value.misclick.kind)
                    Text(design.title, fontWeight = FontWeight.Bold)
                    Note(design.detail)
                    // The strength slider resets to 0.65.
                    Adjustment(
                        design.control, recipeState.value.misclick.strength, 0f..1f,
                        neutral = 0.65f
                    ) { model.apply(recipeState.value.copy(misclick = recipeState.value.misclick.copy(strength = it))) }
                    // Patterns are offered by position, and the recipe stores the chosen index,
                    // not the pattern's text.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One choice per pattern of the design; the kind and strength stay.
                        itemsIndexed(design.patterns) { index, pattern ->
                            Choice(pattern, recipeState.value.misclick.pattern == index, onClick = SelectMisclickPattern(model, index, recipeState))
                        }
                        // Generate new is added after the pattern items, so it always ends the
                        // row.
                        item {
                            // The kind is swapped for the design's alternate, the next design in
                            // the catalogue. The strength stays the same.
                            Action("Generate new") {
                                // Example: with three designs, the third gives index (2 + 1) % 3 =
                                // 0, so the kind becomes the first design. The pattern index is
                                // carried over unchanged as well.
                                model.apply(recipeState.value.copy(misclick = recipeState.value.misclick.copy(kind = design.alternate)))
                            }
                        }
                    }
                }
                // This note shows whether misclicks are on or off.
                Note("One optional accident. Your original stays clean.")
            }
            "Character" -> {
                // `first` throws NoSuchElementException when nothing matches. The recipe's camera
                // character must always be one of Catalogue.characters, or this panel crashes.
                val character = Catalogue.characters.first { it.id == recipeState.value.camera.character }
                // The heading uses the character found above, so it throws under the same rule if
                // the id is not in the catalogue.
                Text(character.name, fontWeight = FontWeight.Bold)
                Note("Choosing a Character starts with Clean Light, 2026 and its recommended texture. Mix Colour and Year afterward.")
                Candidates(
                    Catalogue.characters.filter {
                        // Only "off" and the characters of the current family are offered.
                        it.id == "off" || it.family == familyState.value
                    }.map {
                        // The "off" entry is described as "Your colour and year". Every other
                        // entry shows its family, which the filter has already limited to the
                        // current one. Each candidate holds the recipe that withCharacter builds,
                        // so its preview matches what picking it applies.
                        Candidate(
                            it.id, it.name, if (it.id == "off") "Your colour and year" else it.family,
                            recipeState.value.withCharacter(it)
                        )
                    },
                    recipeState.value.camera.character,
                    sourceState.value
                ) { id -> model.apply(recipeState.value.withCharacter(Catalogue.characters.first { it.id == id })) }
                // This finds the same entry as `character` above, by the same id.
                val selected = Catalogue.characters.first { it.id == recipeState.value.camera.character }
                Text(selected.name, fontWeight = FontWeight.Bold)
                // The detail text sits under the candidates, so the chosen character's description
                // follows the list.
                Note(selected.detail)
                // With no character there is nothing to weaken, so the strength slider is hidden.
                if (selected.id != "off") Adjustment("Character strength", recipeState.value.camera.strength, 0f..1f) {
                    // No neutral is passed here, so this slider resets to Adjustment's default
                    // value.
                    model.apply(recipeState.value.copy(camera = recipeState.value.camera.copy(strength = it)))
                }
                Note("Original Kachik camera character. These are not manufacturer LUTs.")
            }
            "Crop" -> {
                Note("Choose your composition. Your clean original stays untouched.")
                // The frames come from the private crops list at the end of this file, in the
                // order 3:4, 4:5, 9:16, 1:1.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A frame counts as selected when its default crop, built from the current
                    // crop, has the same ratio as the current crop.
                    items(Catalogue.crops) { crop ->
                        val selectedFrame = crop.defaultCrop(cropState.value)
                            .ratio == cropState.value.ratio
                        // defaultCrop keeps every field but the ratio, so the test reduces to
                        // comparing ratios. For example, a current ratio of 0.8 highlights only
                        // 4:5, and a ratio not in the list highlights no frame.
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
                                // On the acid fill of a selected frame, the text turns ink; other
                                // frames keep the default text colour.
                                Text(
                                    crop.label,
                                    fontWeight = FontWeight.Bold,
                                    color = if (selectedFrame) ink else Color.Unspecified
                                )
                                Text(
                                    crop.detail,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = if (selectedFrame) ink else muted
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
                // era holds the recipe's year, which the heading shows in front of that year's
                // name.
                val era = recipeState.value.era
                // The recipe's era must be a year in Catalogue.years, or `first` throws. Every
                // lookup of the era below relies on the same rule.
                val selected = Catalogue.years.first { it.year == recipeState.value.era }
                Text("${era} · ${selected.name}", fontWeight = FontWeight.Bold)
                // The note is the detail of the same year, looked up again by era.
                Note(Catalogue.years.first { it.year == recipeState.value.era }.detail)
                // Each year's id and title are its number as text, and the callback turns the id
                // back with toInt. Every id passed back therefore parses, and the chosen year
                // matches the one that was tapped.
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
                // active is the same entry as selected. Its year, name and detail are shown again
                // in a block under the candidates.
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
                // The heading is the preset name stored in the texture. Slider edits use copy,
                // which keeps that name, so it still shows after the values change.
                Text(recipeState.value.texture.preset, fontWeight = FontWeight.Bold)
                Note("Your texture replaces Year grain. Era colour and contrast stay.")
                // Picking a preset replaces the whole texture with Texture.preset, so earlier
                // slider edits are dropped.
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
                // The texture is read once here. The slider and the Organic and Digital actions
                // all copy from this value, so each keeps the fields it does not set.
                val texture = recipeState.value.texture
                // The order of this list sets the order of the chips. Tapping a chip only changes
                // which field the single slider below edits.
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
                            // A chip's text turns ink on the acid fill when its label is the
                            // selected one.
                            Text(
                                label,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                fontWeight = FontWeight.Bold,
                                color = if (label == selectedTextureState.value) ink else Color.Unspecified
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
                    percent = selectedTextureState.value != "Grain size",
                    neutral = neutral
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
                    // Unlike Organic and Digital, this replaces the whole texture with the "Fine
                    // 100" preset, so every texture field is reset.
                    Action("Quiet") { model.apply(recipeState.value.copy(texture = Texture.preset("Fine 100"))) }
                }
            }
            "Adjust" -> {
                // There is one chip per TuneControl entry, in declaration order. The chosen
                // control is also what the preview's drag and double tap act on.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(TuneControl.entries) { control ->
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
                                color = if (control == selectedTuneState.value) ink else Color.Unspecified
                            )
                        }
                    }
                }
                // The slider's value, range and neutral all come from the selected control. Its
                // changes go through onTuneChanged with the tune and recipe states, not through
                // the local apply.
                val control = selectedTuneState.value
                // Every tune control except Strength is drawn as a signed slider around its
                // neutral value.
                Adjustment(
                    control.title,
                    control.value(recipeState.value),
                    control.range,
                    neutral = control.neutral,
                    signed = control != TuneControl.Strength
                ) { onTuneChanged(model, selectedTuneState, recipeState, it) }
                Note("Drag across your photo to adjust. Double-tap the photo or slider to reset this adjustment.")
                // The label depends on whether a grade is already set. The launcher accepts
                // octet-stream or any file type, so the picker does not filter by file extension.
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
                // The query is read once per composition and serves both the field and the filter
                // below.
                val query = searchState.value
                // Every focus change of the field is copied into searchFocusedState.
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
                // The selected id is passed even when the filter hides that palette. In that case
                // no candidate shown is marked as selected.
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
                        // When the keyboard is up, picking a palette first clears focus and hides
                        // it. The palette is applied whether the keyboard was shown or not.
                        focusManager.clearFocus()
                        keyboard?.hide()
                    }
                    model.apply(recipeState.value.copy(lookID = id))
                }
                // After the candidates come the active palette's name and place, its note, and the
                // spots tied to it.
                val active = Catalogue.palettes.first { it.id == recipeState.value.lookID }
                Text("${active.name} · ${active.place}", fontWeight = FontWeight.Bold)
                Note(active.note)
                // Every spot tied to the active palette is listed under it.
                Catalogue.spots.filter { it.lookID == active.id }.forEach {
                    Note("${it.name} · ${it.region}\n${it.palette}")
                }
                // Colour strength sets amount between 0 and 1. No neutral is given, so the slider
                // resets to Adjustment's default.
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
            // EditorValue pairs the recipe with the crop, so a group whose reset changes the crop
            // is compared on the crop too. The test relies on the equality EditorValue defines.
            val resetCurrent = EditorDefaults.reset(
                EditorValue(recipeState.value, cropState.value),
                groupState.value
            ) != EditorValue(recipeState.value, cropState.value)
            if (resetCurrent) {
                Action("Reset ${groupState.value}", modifier = Modifier.fillMaxWidth()) {
                    // onResetPanel receives the group state itself, not its value, and carries out
                    // the reset.
                    onResetPanel(model, groupState)
                }
            }
        }
    }
}

// A tool's edit changes the draft; AppModel.apply(destination) is what commits it.
private fun AppModel.apply(r: Recipe) { draft.value = r }

// The alternate of a misclick design is the next design in the catalogue, wrapping at the end.
private val MisclickDesign.alternate: String
    get() = MisclickDesigns.all[(MisclickDesigns.all.indexOf(this) + 1) % MisclickDesigns.all.size].id

// A frame of the Crop panel: its name, what it suits, and its width over height.
private class CropFrame(val label: String, val detail: String, val ratio: Float) { fun defaultCrop(current: Crop) = current.copy(ratio = ratio) }

/**
 * The getter builds a new list on every read. Ratios are width over height, so 3:4 is 3 / 4 = 0.75
 * and 9:16 is 9 / 16 = 0.5625.
 */
private val Catalogue.crops: List<CropFrame>
    get() = listOf(
        CropFrame("3:4", "Classic photo", 0.75f),
        CropFrame("4:5", "Portrait post", 0.8f),
        CropFrame("9:16", "Full-screen story", 0.5625f),
        CropFrame("1:1", "Square", 1f),
    )
