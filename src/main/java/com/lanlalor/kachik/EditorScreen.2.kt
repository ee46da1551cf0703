package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat

// Accessors and setters for the editor's state holders, plus the helpers that find nearby palettes,
// handle the location permission result, load a LUT and apply a crop ratio.

private fun recipeOf(recipe: State<Recipe>): Recipe = recipe.value

private fun cropOf(crop: State<Crop>): Crop = crop.value

private fun toolOf(tool: State<String>): String = tool.value

private fun compareOf(compare: State<String>): String = compare.value

private fun masterOf(master: State<Bitmap>): Bitmap = master.value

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
    m.engine.setRatio(cropOf(crop).ratio)
}
