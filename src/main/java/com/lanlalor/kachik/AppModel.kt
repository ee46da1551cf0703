/*
 * Holds the camera app's screen, the applied recipe and crop, and an editor draft with its undo
 * history. Edits change the draft and draftCrop, which record into EditHistory while tracking is
 * on; applyWork copies them into recipe and crop, hands the recipe to the engine and stores it in
 * prefs. A combined flow of screen, recipe, draft and compare picks the recipe the engine
 * previews. Captures, imports and opened shots fill master and styled and lead to review, and
 * keepWork files them through the repository. Long work runs through task, which drops a call made
 * while busy is set.
 */
package com.lanlalor.kachik

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.serialization.encodeToString

class AppModel(app: Application) : AndroidViewModel(app) {
    val repo = Repository(app)
    val engine = CameraEngine(app)
    val ai = KachikAI()
    /**
     * Screen names used here are "camera", "editor", "review", "video", "settings" and "share".
     */
    val screen = MutableStateFlow("camera")
    /**
     * Set by settings to the screen it was opened from.
     */
    var previous = "camera"

    /**
     * A missing prefs entry makes the !! throw inside runCatching, so a missing or undecodable
     * recipe falls back to Recipe().
     */
    val recipe = MutableStateFlow(
        runCatching { Codec.decode(repo.prefs.getString("recipe", null)!!) }
            .getOrDefault(Recipe())
    )

    private val history = EditHistory<EditorValue>()
    val historyVersion = MutableStateFlow(0)
    /**
     * While tracking is on, a draft change that keeps the old name is renamed to "My style", and
     * each change is passed to recordEdit.
     */
    val draft = TrackedStateFlow(recipe.value, { old, next ->
        if (tracking && next.name == old.name) next.copy(name = "My style") else next
    }) { recordEdit() }
    val crop = MutableStateFlow(Crop())
    /**
     * Crop edits are recorded into the same history as recipe edits.
     */
    val draftCrop = TrackedStateFlow(Crop()) { recordEdit() }
    /**
     * Gates history recording, the rename and the compare reset. It is turned off while code sets
     * the draft itself, so those assignments do not count as user edits.
     */
    private var tracking = false
    /**
     * Which version the preview compares against; each tracked draft change sets it back to "Your
     * style".
     */
    val compare = MutableStateFlow("Your style")
    val tool = MutableStateFlow("Colour")
    val master = MutableStateFlow<Bitmap?>(null)
    val styled = MutableStateFlow<Bitmap?>(null)
    // The saved entry being reviewed. Null means the review is of a fresh,
    // unsaved import, so "keep" really is what files the photo.
    val current = MutableStateFlow<Shot?>(null)
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)

    // The untouched original capture, kept beside the master.
    var bytes: ByteArray? = null
    var rawFile: java.io.File? = null
    var sourceExtension = "jpg"
    var capturedAt = System.currentTimeMillis()
    var videoFile by mutableStateOf<java.io.File?>(null)
    var editorFrom = "camera"
    var captureMode by mutableStateOf("Photo")
    var shareFrom = "review"
    var saved by mutableStateOf(false)
    val selected = MutableStateFlow<List<Shot>>(emptyList())

    // Tracks one applied spark at a time so it can be undone.
    private var sparkApplied: EditorValue? = null
    /**
     * The applied recipe and crop from just before trySpark; undoSpark restores them.
     */
    private var sparkBefore: EditorValue? = null
    val sparkUndoAvailable = MutableStateFlow(false)

    /** What the preview follows; recording is read from the engine whenever one of the others changes. */
    data class ScreenState(val screen: String, val recipe: Recipe, val draft: Recipe, val compare: String, val recording: Boolean)
    /**
     * recording is read at the moment one of the other four flows emits, so a change in recording
     * alone emits nothing.
     */
    private fun screenState(screen: String, recipe: Recipe, draft: Recipe, compare: String) =
        ScreenState(screen, recipe, draft, compare, engine.state.value.recording)

    init {
        engine.recipe = recipe.value
        // UNDISPATCHED starts collecting inside init. drop(1) skips the current draft, so only
        // later changes reset compare.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            draft.drop(1).collect {
                if (tracking) compare.value = "Your style"
            }
        }

        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // distinctUntilChanged skips identical states. While recording, the engine gets the
            // applied recipe and never a draft or compared one.
            combine(screen, recipe, draft, compare, ::screenState).distinctUntilChanged().collect {
                EngineRecipeCollector(this@AppModel).emit(
                    if (it.recording) it.recipe else ComparedRecipeSelector()(it.screen, it.recipe, it.draft, it.compare))
            }
        }

        // A finished video clears the photo and review state and marks the result unsaved before
        // the video screen opens.
        engine.onVideo = { result ->
            result.onSuccess {
                videoFile = it
                current.value = null
                master.value = null
                styled.value = null
                saved = false
                screen.value = "video"
            }.onFailure { message.value = it.message }
        }
    }

    /**
     * && binds tighter than ||, so the camera is needed on the camera screen, or in the editor
     * when no master image exists.
     */
    val needsCamera get() =
        screen.value == "camera" || screen.value == "editor" && master.value == null

    /**
     * compareAndSet claims busy atomically, and a second call while it is set is dropped. Any
     * error becomes the message, and finally always clears busy.
     */
    fun task(block: suspend () -> Unit) {
        if (!busy.compareAndSet(false, true)) return
        viewModelScope.launch {
            try { block() }
            catch (error: Throwable) {
                message.value = error.message ?: "Something went wrong. Please try again."
            }
            finally { busy.value = false }
        }
    }

    /**
     * The history only changes through the calls below, so the UI reads these again when
     * historyVersion changes.
     */
    val canUndo get() = history.canUndo
    val canRedo get() = history.canRedo

    private fun editorValue() = EditorValue(draft.value, draftCrop.value)
    private fun recordEdit() {
        if (tracking) {
            history.record(editorValue())
            historyVersion.value += 1
        }
    }
    /**
     * Changes between begin and end form one undo step.
     */
    fun beginAdjustment() = history.begin()
    fun endAdjustment() = history.end()
    /**
     * end runs even if block throws, so a failed group does not stay open.
     */
    fun changeTogether(block: () -> Unit) {
        history.begin()
        try { block() } finally { history.end() }
    }
    /**
     * Tracking is off during the assignments, so restoring neither records a new step nor renames
     * the draft.
     */
    private fun restore(value: EditorValue) {
        tracking = false
        draft.value = value.recipe
        draftCrop.value = value.crop
        compare.value = "Your style"
        tracking = true
        historyVersion.value += 1
    }
    /**
     * The history gets the present value and returns the one to restore, or null when there is
     * nothing to undo.
     */
    fun undoEdit() { history.undo(editorValue())?.let(::restore) }
    fun redoEdit() { history.redo(editorValue())?.let(::restore) }
    /**
     * The reset is applied as one undo step.
     */
    fun resetPanel(group: String) {
        val next = EditorDefaults.reset(editorValue(), group)
        changeTogether { draft.value = next.recipe; draftCrop.value = next.crop }
    }

    /**
     * The editor value is applied again afterwards, so when the editor was opened from review, the
     * styled image is rendered again.
     */
    fun reviewHistory(redo: Boolean) = task {
        if (redo) redoEdit() else undoEdit()
        applyWork()
    }

    /**
     * edit() resets the editor and clears sparkDraft, so the flag and sparkBefore are set after
     * it. The era and look change is tracked as a normal edit.
     */
    fun trySpark(spark: Spark) {
        edit()
        sparkDraft = true
        sparkBefore = EditorValue(recipe.value, crop.value)
        draft.value = draft.value.copy(
            era = spark.year,
            lookID = spark.palette)
    }

    /**
     * Called after changes elsewhere to hide the spark undo once the applied value differs from
     * what the spark left.
     */
    fun checkSparkUndo() {
        // The spark can no longer be undone once the recipe or crop has moved on.
        if (sparkApplied != EditorValue(recipe.value, crop.value)) {
            sparkUndoAvailable.value = false
        }
    }

    /**
     * Undo works only while recipe and crop still equal what applyWork recorded for the spark. The
     * restored recipe is also stored in prefs.
     */
    fun undoSpark() {
        if (sparkApplied != EditorValue(recipe.value, crop.value)) {
            sparkUndoAvailable.value = false
            return
        }
        sparkBefore?.let { before ->
            recipe.value = before.recipe
            crop.value = before.crop
            repo.prefs.edit().putString("recipe", Codec.json.encodeToString(before.recipe)).apply()
        }
        sparkUndoAvailable.value = false
        sparkApplied = null
    }
    /**
     * Set by trySpark and cleared by edit, applyWork and cancelEditor.
     */
    var sparkDraft = false

    /**
     * Tracking goes off first so that loading the draft from the applied recipe is not recorded,
     * and it goes back on last.
     */
    fun edit(from: String = "camera") {
        tracking = false
        history.clear()
        historyVersion.value += 1
        sparkDraft = false
        editorFrom = from
        draft.value = recipe.value
        draftCrop.value = crop.value
        compare.value = "Your style"
        screen.value = "editor"
        tracking = true
    }

    fun apply(destination: String? = null) = task { applyWork(destination) }

    /**
     * When the editor was opened from review, master is styled again with the draft. With no
     * master it returns before anything is applied. A spark gets its undo only when it was applied
     * from the camera. destination overrides the return screen.
     */
    suspend fun applyWork(destination: String? = null) {
        val nextRecipe = draft.value; val nextCrop = draftCrop.value
        if (editorFrom == "review") {
            val source = master.value ?: return
            styled.value = withContext(Dispatchers.Default) { styleBitmap(source, nextRecipe, nextCrop) }
            saved = false
            current.value = null
        }
        if (sparkDraft && editorFrom == "camera") {
            sparkApplied = EditorValue(nextRecipe, nextCrop)
            sparkUndoAvailable.value = true
        } else sparkUndoAvailable.value = false
        sparkDraft = false
        recipe.value = nextRecipe
        crop.value = nextCrop
        engine.recipe = nextRecipe
        repo.prefs.edit().putString("recipe", Codec.json.encodeToString(nextRecipe)).apply()
        screen.value = destination ?: editorFrom
    }

    /**
     * Drops the draft and the history and gives the engine the applied recipe again.
     */
    fun cancelEditor() {
        tracking = false; history.clear(); sparkDraft = false
        historyVersion.value += 1
        draft.value = recipe.value; draftCrop.value = crop.value; compare.value = "Your style"
        engine.recipe = recipe.value; screen.value = editorFrom
    }

    /**
     * Burst without flash takes the engine's kept frame. Otherwise busy is set by hand so more
     * captures are refused while the engine works. It is cleared in the callback so that task can
     * claim it again.
     */
    fun capture(burst: Boolean = false) {
        if (busy.value || !engine.state.value.ready) return
        if (burst && !engine.flashOn) {
            task {
                withContext(Dispatchers.Default) { captureBurst(recipe.value) }?.let {
                    // A burst frame has no original bytes and no raw file, so it is kept from the
                    // bitmap.
                    acceptWork(it, null, null)
                } ?: run { message.value = "The burst buffer is warming up. Try again in a moment." }
            }
            return
        }
        busy.value = true
        engine.capturePhoto { result ->
            busy.value = false
            result.onSuccess { (data, source) ->
                task {
                    val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(data, 0, data.size) }
                    acceptWork(bitmap, data, source)
                }
            }.onFailure { message.value = it.message }
        }
    }

    private fun accept(bitmap: Bitmap, data: ByteArray?, raw: java.io.File?) = task { acceptWork(bitmap, data, raw) }

    /**
     * The new image is styled with the applied recipe. current set to null marks it as a fresh
     * import that keep will file.
     */
    suspend fun acceptWork(bitmap: Bitmap, data: ByteArray?, raw: java.io.File?) {
        tracking = false; history.clear(); historyVersion.value += 1
        sourceExtension = "jpg"; capturedAt = System.currentTimeMillis()
        master.value = bitmap; bytes = data; rawFile = raw
        styled.value = withContext(Dispatchers.Default) { styleBitmap(bitmap, recipe.value, crop.value) }
        current.value = null; saved = false; screen.value = "review"
    }
    /** Styles a source with a recipe and crop; the body is RenderAppliedBitmap. */
    suspend fun styleBitmap(source: Bitmap, recipe: Recipe, crop: Crop) = RenderAppliedBitmap(source, recipe, crop)()
    /** The engine's best burst frame as it keeps it, unstyled, or null while no frame is kept yet. */
    suspend fun captureBurst(recipe: Recipe): Bitmap? = bestBurstSnapshot(this)
    fun imported(bitmap: Bitmap) = accept(bitmap, null, null)

    fun keep() = task {
        keepWork()
        message.value = "Kept in your private roll."
    }

    /**
     * saved stops the same result from being filed twice. A video comes first, then original
     * bytes, and otherwise the decoded master.
     */
    suspend fun keepWork() {
        if (saved) return
        current.value = withContext(Dispatchers.IO) {
            when {
                videoFile != null -> repo.keepVideo(videoFile!!, recipe.value)
                bytes != null -> repo.keepJpeg(
                    bytes!!,
                    styled.value!!,
                    recipe.value,
                    crop.value,
                    rawFile,
                    sourceExtension,
                    capturedAt,
                )
                else -> repo.keep(
                    master.value!!,
                    styled.value!!,
                    recipe.value,
                    crop.value,
                    rawFile,
                    capturedAt,
                )
            }
        }
        saved = true
    }

    /**
     * Loads the shot's recipe and crop as applied and marks it saved. A video goes to the video
     * screen without decoding any images.
     */
    fun openShot(shot: Shot) = task {
        tracking = false; history.clear(); historyVersion.value += 1
        current.value = shot; recipe.value = shot.recipe; crop.value = shot.crop
        saved = true
        bytes = null
        rawFile = null
        if (shot.video) {
            videoFile = repo.original(shot)
            master.value = null; styled.value = null
            screen.value = "video"
            return@task
        }
        videoFile = null
        sourceExtension = shot.sourceExtension
        capturedAt = shot.date
        // Original bytes are read only for jpg sources. The raw file, if the shot has one, is
        // copied to the cache.
        bytes = withContext(Dispatchers.IO) { if (shot.sourceExtension == "jpg") ReadOriginalBytes(this@AppModel, shot)() else null }
        rawFile = if (shot.raw) withContext(Dispatchers.IO) { CopyRawToCache(this@AppModel, shot)() } else null
        master.value = withContext(Dispatchers.IO) { DecodeOriginalBitmap(this@AppModel, shot)() }
        styled.value = withContext(Dispatchers.IO) { DecodeRenderedBitmap(this@AppModel, shot)() }
        screen.value = "review"
    }
    fun settings(from: String) { previous = from; screen.value = "settings" }
    /**
     * A video file is deleted only while unsaved. The raw file is always deleted, and the view
     * returns to the camera.
     */
    fun discard() {
        videoFile?.takeIf { !saved }?.delete()
        videoFile = null; master.value = null; styled.value = null; current.value = null
        saved = false; bytes = null; rawFile?.delete(); rawFile = null; screen.value = "camera"
    }
    fun share(from: String) { shareFrom = from; screen.value = "share" }

    /**
     * Releases the camera engine and the AI helper when the view model is destroyed.
     */
    override fun onCleared() { engine.close(); ai.close() }
}
