/*
 * Runs a Camera2 preview through an OpenGL pipeline on one background handler thread. The camera
 * writes into a SurfaceTexture bound to an external texture. Each new frame is drawn with the
 * current look onto the TextureView's surface, and while recording it is also drawn onto a
 * MediaRecorder input surface. When no video is recording, frames are read back at intervals,
 * JPEG-encoded on a second thread and kept for burst picking. Most public methods post their work
 * to the worker thread, and a generation counter lets late callbacks from a closed camera be
 * ignored. Still captures pair a JPEG reader with an optional RAW reader and report back on the
 * main thread, while a once-a-second check rebuilds the pipeline when frames stop arriving.
 */
package com.lanlalor.kachik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ExifInterface
import android.media.ImageReader
import android.media.MediaRecorder
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * When requestedId is non-null, chooseId always returns it. In that case the JPEG size is capped
 * at 2 MP, the RAW reader is never configured and preview snapshots are skipped.
 */
class CameraEngine(
    private val context: Context,
    private val requestedId: String? = null
) {
    /**
     * Camera callbacks, GL calls, capture handling and most state changes run on this one thread,
     * so they never race each other. close() quits it once everything is released.
     */
    private val thread = HandlerThread("Kachik camera GPU").also { it.start() }
    private val worker = Handler(thread.looper)
    /**
     * Capture results and video results are posted here, so callers receive them on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(CameraManager::class.java)

    /**
     * EGL objects are created in prepare() and destroyed in releaseGl(). A null egl means the GL
     * side is down, and drawFrame and open() bail out.
     */
    private var egl: EglCore? = null
    private var window: Surface? = null
    private var screen: EGLSurface? = null
    private var gl: GlLook? = null
    /**
     * GL name of the external OES texture that cameraTexture feeds. releaseGl() resets it to 0.
     */
    private var external = 0
    /**
     * cameraSurface wraps this texture and is the preview target of the capture session, so both
     * must exist before configure() runs.
     */
    private var cameraTexture: SurfaceTexture? = null
    private var cameraSurface: Surface? = null
    /**
     * Non-null only between a successful recorder prepare in startVideo and stopVideoInternal.
     * drawFrame uses it to decide between the video path and the snapshot path.
     */
    private var videoSurface: EGLSurface? = null
    /**
     * An offscreen 1440x1440 surface, created on the first snapshot and reused afterwards.
     * burstBytes is its direct RGBA readback buffer of 1440*1440*4 bytes, large enough for the
     * biggest snapshot at any ratio.
     */
    private var burstSurface: EGLSurface? = null
    private var burstBytes: ByteBuffer? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var request: CaptureRequest.Builder? = null
    private var jpeg: ImageReader? = null
    private var rawReader: ImageReader? = null
    private var characteristics: CameraCharacteristics? = null
    private var id = ""
    /**
     * Sensor mounting angle in degrees. orientation() combines it with the display rotation, and
     * open() re-reads it for every camera.
     */
    private var sensor = 90
    private var isFront = false
    /**
     * Volatile because attach() and bind() write it on the caller's thread while the worker reads
     * it.
     */
    @Volatile private var view: TextureView? = null
    /**
     * The view SurfaceTexture that the current EGL window surface was built from. drawFrame and
     * the health check only act when it matches requestedOutput.
     */
    private var boundOutput: SurfaceTexture? = null
    /**
     * Incremented by every open() and stopCamera(). Open callbacks, the start timeout and snapshot
     * results capture a token and are dropped if the counter has moved on.
     */
    private var generation = 0

    /**
     * An immutable snapshot of camera capabilities and user controls, published through state.
     * Every change replaces the whole value with a copy, and open() builds a fresh one from the
     * camera's characteristics.
     */
    data class State(
        val ready: Boolean = false,
        val failed: Boolean = false,
        val message: String = "Getting the camera ready…",
        val raw: Boolean = false,
        val flash: Boolean = false,
        val minZoom: Float = 1f,
        val maxZoom: Float = 1f,
        val zoom: Float = 1f,
        val ev: Float = 0f,
        val recording: Boolean = false,
        val elapsed: Int = 0,
        val dualPair: List<String> = emptyList(),
        val autoFocus: Boolean = true,
        val manualFocusAvailable: Boolean = false,
        val focusPosition: Float = 0f,
        val manualExposureAvailable: Boolean = false,
        val autoExposure: Boolean = true,
        val iso: Int = 100,
        val minIso: Int = 100,
        val maxIso: Int = 3200,
        val exposureNanos: Long = 10_000_000,
        val minExposureNanos: Long = 125_000,
        val maxExposureNanos: Long = 66_666_666,
        val minEv: Float = -2f,
        val maxEv: Float = 2f
    )

    val state = MutableStateFlow(State())

    /**
     * Redraws only when the recipe actually changes. requestRender coalesces the redraw into at
     * most one pending draw on the worker.
     */
    @Volatile var recipe = Recipe()
        set(value) {
            if (field != value) {
                field = value
                requestRender()
            }
        }
    /**
     * When true, the preview draws recipe.compared("Original") instead of the live recipe.
     */
    @Volatile var previewOriginal = false
    /**
     * Changing the ratio bumps snapshotRevision, so in-flight snapshot encodes are discarded. It
     * also clears the buffered frames, because their crop no longer matches.
     */
    @Volatile var ratio = 0.75f // width/height, default 3:4
        set(value) {
            if (field != value) {
                field = value
                snapshotRevision.incrementAndGet()
                frames.clear()
                requestRender()
            }
        }
    /**
     * Toggling burst mode invalidates buffered and in-flight snapshots in the same way that a
     * ratio change does.
     */
    @Volatile var burstMode = false
        set(value) {
            if (field != value) {
                field = value
                snapshotRevision.incrementAndGet()
                frames.clear()
                // Resetting `lastSnapshotAt` makes the next camera frame take a snapshot right away.
                lastSnapshotAt = 0
            }
        }
    /**
     * open() reloads flashOn from shared preferences each time a camera opens. setFlash only sets
     * it when the hardware has a flash.
     */
    var flashOn = false
    /**
     * Read only by configure(), so a change needs a restart (setRaw does this) before the RAW
     * reader appears or disappears.
     */
    var rawOn = false
    /**
     * Decides whether startVideo adds a camcorder audio source and an AAC track.
     */
    var sound = false

    /**
     * Holds JPEG-encoded preview snapshots with their time and sharpness score. stopCamera and
     * ratio or burst changes clear it.
     */
    private val frames = FrameBuffer<ByteArray>()
    /**
     * Set while a drawFrame is queued, so any number of requestRender calls before it runs
     * collapse into one draw.
     */
    private val renderScheduled = AtomicBoolean(false)
    /**
     * Records that the camera produced a frame. A coalesced draw still calls updateTexImage even
     * if the request that scheduled it did not come from the camera.
     */
    private val frameAvailable = AtomicBoolean(false)
    /**
     * Snapshot results carry the revision they started under and are only added to frames if it is
     * unchanged.
     */
    private val snapshotRevision = AtomicLong()
    private val originalRecipe = Recipe().compared("Original")
    /**
     * Allows at most one snapshot encode in flight. This also keeps burstBytes from being
     * overwritten while the snapshot thread reads it.
     */
    private val snapshotPending = AtomicBoolean(false)
    /**
     * A single low-priority thread, so JPEG encoding and sharpness scoring run one at a time and
     * stay off the GL thread.
     */
    private val snapshotWorker = Executors.newSingleThreadExecutor { job ->
        Thread(job, "Kachik snapshot processing").apply { priority = Thread.MIN_PRIORITY }
    }
    /**
     * Elapsed-realtime milliseconds of the last snapshot. drawFrame compares it with 140 ms in
     * burst mode and 1000 ms otherwise.
     */
    @Volatile private var lastSnapshotAt = 0L
    /**
     * False until the first updateTexImage after GL setup. Drawing is skipped before that, because
     * the texture has no content yet.
     */
    private var hasCameraFrame = false
    /**
     * The recipe used by the latest successful swap, with its time in nanoseconds. Both are
     * written only on the worker and are volatile so other threads see current values.
     */
    @Volatile internal var displayedRecipe: Recipe? = null
        private set
    @Volatile internal var displayedAtNanos = 0L
        private set
    /**
     * The camera buffer size chosen by open(). textureMap and focus() use its aspect to undo the
     * crop.
     */
    private var previewSize: Size = Size(1280, 960)

    private var recorder: MediaRecorder? = null
    private var videoFile: File? = null
    /**
     * Elapsed-realtime start of the recording, used to compute the seconds shown in state.elapsed.
     */
    private var videoStart = 0L
    /**
     * Set on the caller's thread before posting, so a second startVideo is refused until the first
     * has finished on the worker.
     */
    private val videoStarting = AtomicBoolean(false)
    /**
     * Snapshot of recipe taken when recording starts, so the clip keeps one look even if the live
     * recipe changes.
     */
    private var videoRecipe = Recipe()
    /**
     * The pending still-capture callback. Non-null means a capture is in flight, and capturePhoto
     * refuses a second one until this is cleared.
     */
    private var capture: ((Result<Pair<ByteArray, File?>>) -> Unit)? = null
    /**
     * The latest repeating-request result from the current session. manualFocus and manualExposure
     * seed their starting values from it.
     */
    @Volatile internal var lastCameraResult: TotalCaptureResult? = null
        private set
    private val cameraResultCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            s: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            // Results from an older session are ignored, so a closed camera cannot overwrite the
            // live values.
            if (s === session) lastCameraResult = result
        }
    }
    /**
     * completeCapture waits for jpegBytes and, when captureRaw is set, also for rawImage and
     * rawResult. The three arrive from separate callbacks in any order.
     */
    private var captureRaw = false
    private var jpegBytes: ByteArray? = null
    private var rawImage: android.media.Image? = null
    private var rawResult: TotalCaptureResult? = null
    /**
     * tapFocusActive switches the repeating request to AF_MODE_AUTO after a tap. Each new focus
     * action or stopCamera bumps tapFocusToken, which cancels the pending return to continuous
     * focus.
     */
    private var tapFocusActive = false
    private var tapFocusToken = 0

    /**
     * closed is set once, by close(). open, bind, reconnectOutput and drawFrame all check it
     * before starting new work.
     */
    private var closed = false
    /**
     * lastFreshFrame is the time of the last camera frame. healthySince marks when frames resumed
     * after a start or a gap of over 2 s.
     */
    private var lastFreshFrame = 0L
    private var recoveryAttempts = 0
    private var healthySince = 0L
    /**
     * True from openCamera until the device opens or fails, so open() cannot start a second open
     * at the same time.
     */
    private var opening = false

    /**
     * Runs every second on the worker while the view's output is bound and a session exists. A
     * stall of more than 4 s without frames triggers a full reconnect, at most twice in a row. A
     * third stall stops the camera and shows a failure. Once frames have flowed for over 10 s
     * since they resumed, the attempt count resets.
     */
    private val previewHealth = object : Runnable {
        override fun run() {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            if (active && requestedOutput === boundOutput && boundOutput != null && session != null) {
                // For example, if the last frame was 4.5 s ago and recoveryAttempts is 1, the
                // count becomes 2 and the pipeline is rebuilt. If it is already 2, the engine
                // gives up.
                if (!state.value.failed && now - lastFreshFrame > 4_000) {
                    if (recoveryAttempts < 2) {
                        recoveryAttempts++
                        reconnectOutput()
                    } else {
                        stopCamera()
                        fail("Preview interrupted. Tap Retry to reconnect the camera.")
                    }
                } else if (healthySince != 0L && now - healthySince > 10_000) {
                    recoveryAttempts = 0
                }
            }
            // Reposts itself even when the checks are skipped. Only the closed check and close()
            // stop the loop.
            worker.postDelayed(this, 1_000)
        }
    }

    private var frameCount = 0

    @Throws(CameraAccessException::class)
    fun availableIds(): List<String> = manager.cameraIdList.toList()

    /**
     * Ignored while recording. With a fixed requestedId, open() reopens the same camera and resets
     * isFront from its lens facing.
     */
    fun flip() {
        worker.post {
            if (state.value.recording) return@post
            isFront = !isFront
            restart()
        }
    }

    /**
     * Runs on the caller's thread. Clearing requestedOutput makes the worker ignore any previous
     * surface until the new view's surface is bound. If the view's texture already exists, it is
     * bound right away, because the available callback will not fire again.
     */
    fun attach(v: TextureView) {
        view = v
        requestedOutput = null
        state.value = state.value.let {
            it.copy(ready = false, failed = false, message = "Getting the camera ready…")
        }
        v.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(t: SurfaceTexture, w: Int, h: Int) {
                bind(v, t)
            }
            override fun onSurfaceTextureSizeChanged(t: SurfaceTexture, w: Int, h: Int) {
                // Only a size change on the surface currently in use triggers a redraw. drawFrame
                // reads the new view size each time.
                if (requestedOutput === t) requestRender()
            }
            // Returns false so the TextureView does not release the texture itself. The worker
            // tears down video, camera and GL that still draw into it, then releases it. If the
            // worker can no longer take posts, it is released here.
            override fun onSurfaceTextureDestroyed(t: SurfaceTexture): Boolean {
                if (requestedOutput === t) requestedOutput = null
                val queued = worker.post {
                    if (boundOutput === t) {
                        stopVideoInternal()
                        stopCamera()
                        releaseGl()
                    }
                    t.release()
                }
                if (!queued) t.release()
                return false
            }
            override fun onSurfaceTextureUpdated(t: SurfaceTexture) {}
        }
        if (v.isAvailable) v.surfaceTexture?.let { bind(v, it) }
    }

    /**
     * Posted work checks the view and surface again, because the view may have been reattached or
     * closed before the post runs.
     */
    private fun bind(v: TextureView, t: SurfaceTexture) {
        if (view !== v) return
        requestedOutput = t
        worker.post {
            if (!closed && view === v && requestedOutput === t && !t.isReleased) {
                recoveryAttempts = 0
                reconnectOutput()
            }
        }
    }

    /**
     * The surface the current view wants the preview on, set from the UI thread. Compared by
     * identity with boundOutput throughout.
     */
    @Volatile private var requestedOutput: SurfaceTexture? = null

    /**
     * Rebuilds everything in dependency order. The recording goes first, since it draws through
     * EGL. The camera goes next, since it writes into cameraSurface. GL is released last, and then
     * prepare() and open() build a fresh pipeline on the requested surface.
     */
    private fun reconnectOutput() {
        val output = requestedOutput
        if (closed || output == null || output.isReleased) return
        stopVideoInternal()
        stopCamera()
        releaseGl()
        prepare(output)
        open()
    }

    /**
     * Does nothing if EGL already exists. It makes a context current on a window surface over the
     * view texture, creates the OES texture, and wraps it in a SurfaceTexture whose frame callback
     * runs on the worker. On any failure, the partial GL state is released and the engine enters
     * the failed state.
     */
    private fun prepare(t: SurfaceTexture) {
        if (egl != null) return
        try {
            boundOutput = t
            val core = EglCore()
            egl = core
            val output = Surface(t).also { window = it }
            val surface = core.window(output).also { screen = it }
            core.current(surface)
            gl = GlLook(true).apply { create() }
            external = IntArray(1).also { GLES30.glGenTextures(1, it, 0) }[0]
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, external)
            GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            cameraTexture = SurfaceTexture(external).apply {
                // A texture replaced by a rebuild may still deliver a late callback, and the
                // identity check drops it.
                setOnFrameAvailableListener({ texture ->
                    if (cameraTexture === texture) requestRender(newCameraFrame = true)
                }, worker)
            }
            cameraSurface = Surface(cameraTexture!!)
        } catch (e: Exception) {
            releaseGl()
            fail("The graphics driver could not start. ${e.message}")
        }
    }

    /**
     * Picks the first camera whose lens faces the wanted way, otherwise the first camera listed.
     * An empty list throws, and open() reports that as a failure.
     */
    @Throws(CameraAccessException::class)
    private fun chooseId(): String {
        requestedId?.let { return it }
        val wanted = if (isFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.LENS_FACING) == wanted
        } ?: manager.cameraIdList.first()
    }

    /**
     * Requires the engine to be open and active, GL to be ready, and no open in progress or device
     * held. Missing camera permission is reported as a failure rather than thrown.
     */
    private fun open() {
        if (closed || !active || egl == null || opening || device != null) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            fail("Allow camera access to shoot. You can still edit photos.")
            return
        }
        try {
            state.value = state.value.let { it.copy(failed = false, message = "Getting the camera ready…") }
            flashOn = context.getSharedPreferences("kachik", Context.MODE_PRIVATE)
                .getBoolean("flash", false)
            // Both values are captured before the state is replaced, so reopening the same camera
            // can carry over the user's controls.
            val previousId = id
            val previousControls = state.value
            id = chooseId()
            val sameCamera = previousId == id
            val c = manager.getCameraCharacteristics(id)
            characteristics = c
            sensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            isFront = c.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
            val map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            // Keeps sizes no wider than 1440 whose aspect is within 0.1 of 4:3, and takes the
            // largest. 1440x1080 (1.333) qualifies, 1920x1080 is too wide, and 1280x720 (1.78) is
            // off-aspect. If none match, 1280x720 is used.
            previewSize = previewSizes
                .filter { it.width <= 1440 && abs(it.width.toFloat() / it.height - 4f / 3f) < 0.1f }
                .maxByOrNull { it.width * it.height }
                ?: Size(1280, 720)
            cameraTexture!!.setDefaultBufferSize(previewSize.width, previewSize.height)
            val zoomRange = c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            val raw = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) == true
            // Finds the first concurrently usable camera set that contains both a front and a back
            // lens, and lists it as [back, front]. It is empty when no such set exists.
            val pair = manager.concurrentCameraIds
                .firstOrNull { set ->
                    val front = set.any { id ->
                        manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                            CameraCharacteristics.LENS_FACING_FRONT
                    }
                    val back = set.any { id ->
                        manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                            CameraCharacteristics.LENS_FACING_BACK
                    }
                    front && back
                }?.let { ids ->
                    listOf(
                        ids.first {
                            manager.getCameraCharacteristics(it)
                                .get(CameraCharacteristics.LENS_FACING) ==
                                CameraCharacteristics.LENS_FACING_BACK
                        },
                        ids.first {
                            manager.getCameraCharacteristics(it)
                                .get(CameraCharacteristics.LENS_FACING) ==
                                CameraCharacteristics.LENS_FACING_FRONT
                        }
                    )
                }.orEmpty()
            val manualSensor = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
            val iso = c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val exposure = c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            // The tighter of the longest exposure and the longest frame duration. When neither is
            // reported, it defaults to 66,666,666 ns.
            val sensorTimeCeiling = listOfNotNull(
                exposure?.upper,
                c.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION)
            ).minOrNull() ?: 66_666_666L
            // Manual shutter is capped at about 1/15 s.
            val manualExposureCeiling = minOf(sensorTimeCeiling, 66_666_666L)
            val evStep = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                ?.toFloat() ?: 0f
            val evRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            val focusDistance = c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            val manualFocus = focusDistance > 0f &&
                c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    ?.contains(CameraCharacteristics.CONTROL_AF_MODE_OFF) == true
            val canManualExposure = manualSensor && iso != null && exposure != null &&
                c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
                    ?.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF) == true
            // Start values are 100 ISO and 10 ms, clamped into what the sensor offers. For
            // example, an ISO range of 200–6400 starts at 200.
            val isoLower = iso?.lower ?: 100
            val isoUpper = iso?.upper ?: 3200
            val nextIso = 100.coerceIn(isoLower, isoUpper)
            val exposureLower = exposure?.lower ?: 125_000L
            val exposureUpper = maxOf(exposureLower, manualExposureCeiling)
            val nextNanos = 10_000_000L.coerceIn(exposureLower, exposureUpper)
            // Converts the compensation index range to EV and clamps it to ±2. A range of -12..12
            // with a 1/6 step gives -2..2. A range of -4..4 with a 1/3 step gives about
            // -1.33..1.33.
            val minEv = maxOf(-2f, (evRange?.lower ?: 0) * evStep)
            val maxEv = minOf(2f, (evRange?.upper ?: 0) * evStep)
            // A fresh State resets ready, recording, zoom and the user controls. Zoom stays at its
            // default 1 even when the camera is the same.
            state.value = State(
                raw = raw,
                flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
                minZoom = zoomRange?.lower ?: 1f,
                maxZoom = minOf(6f, zoomRange?.upper
                    ?: c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f),
                dualPair = pair,
                manualFocusAvailable = manualFocus,
                manualExposureAvailable = canManualExposure,
                iso = nextIso,
                minIso = isoLower,
                maxIso = isoUpper,
                exposureNanos = nextNanos,
                minExposureNanos = exposureLower,
                maxExposureNanos = exposureUpper,
                minEv = minEv,
                maxEv = maxEv
            )
            // When the same camera reopens, the focus, exposure and EV choices survive, clamped
            // into the new ranges. Manual modes fall back to auto if they are not supported.
            if (sameCamera) state.value = state.value.let {
                it.copy(
                    // Stay in autofocus when manual focus is unavailable.
                    autoFocus = previousControls.autoFocus || !it.manualFocusAvailable,
                    focusPosition = previousControls.focusPosition,
                    autoExposure = previousControls.autoExposure || !it.manualExposureAvailable,
                    iso = previousControls.iso.coerceIn(it.minIso, it.maxIso),
                    exposureNanos = previousControls.exposureNanos.coerceIn(
                        it.minExposureNanos, it.maxExposureNanos
                    ),
                    ev = previousControls.ev.coerceIn(it.minEv, it.maxEv)
                )
            }
            val token = ++generation
            opening = true
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A device that opens after stopCamera or a newer open has bumped the
                    // generation is closed right away.
                    if (token != generation || closed) {
                        camera.close()
                        return
                    }
                    device = camera
                    opening = false
                    configure()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    if (token == generation) {
                        device = null
                        opening = false
                        fail("Camera disconnected. Tap Retry.")
                    }
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (token == generation) {
                        device = null
                        opening = false
                        fail("Camera error $error. Tap Retry.")
                    }
                }
            }, worker)
            // ready is only set after the first frame is drawn, so this 7 s limit covers the open,
            // the session setup and the first frame.
            worker.postDelayed({
                if (token == generation && !state.value.ready) {
                    stopCamera()
                    fail("The camera took too long to start. Tap Retry.")
                }
            }, 7_000)
        } catch (e: Exception) {
            fail("Camera could not start. ${e.message}")
        }
    }

    /**
     * Needs the device from open(). It creates the JPEG reader, and the RAW reader when asked for,
     * then a session over the preview surface and the readers. The repeating preview request
     * targets only the preview surface, and the readers receive data only from still captures.
     */
    private fun configure() {
        val d = device ?: return
        try {
            val map = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Largest JPEG up to 24 MP (2 MP for a fixed camera id), else the smallest size.
            val jpegSize = map.getOutputSizes(android.graphics.ImageFormat.JPEG)
                .filter { it.width * it.height <= if (requestedId != null) 2_000_000 else 24_000_000 }
                .maxByOrNull { it.width * it.height }
                ?: map.getOutputSizes(android.graphics.ImageFormat.JPEG).minBy { it.width * it.height }
            // Two buffered images per reader. Images are acquired and released on the worker as
            // they arrive.
            jpeg = ImageReader.newInstance(
                jpegSize.width, jpegSize.height, android.graphics.ImageFormat.JPEG, 2
            ).also { it.setOnImageAvailableListener({ r -> acquireJpeg(r) }, worker) }
            // RAW is configured only when the user enabled it, the camera supports it and no fixed
            // camera id is in use.
            if (rawOn && state.value.raw && requestedId == null) {
                val size = map.getOutputSizes(android.graphics.ImageFormat.RAW_SENSOR)
                    ?.maxByOrNull { it.width * it.height }
                if (size != null) {
                    rawReader = ImageReader.newInstance(
                        size.width, size.height, android.graphics.ImageFormat.RAW_SENSOR, 2
                    ).also { it.setOnImageAvailableListener({ r -> acquireRaw(r) }, worker) }
                }
            }
            val outputs = buildList {
                add(cameraSurface!!)
                add(jpeg!!.surface)
                rawReader?.let { add(it.surface) }
            }
            d.createCaptureSession(
                outputs,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        // A session configured after the device changed or the engine closed is
                        // discarded.
                        if (closed || device !== d) {
                            s.close()
                            return
                        }
                        session = s
                        // Resetting lastFreshFrame gives the new session a full 4 s before the
                        // health check counts a stall.
                        lastFreshFrame = SystemClock.elapsedRealtime()
                        healthySince = 0
                        request = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(cameraSurface!!)
                            set(
                                CaptureRequest.CONTROL_MODE,
                                CaptureRequest.CONTROL_MODE_AUTO
                            )
                            set(
                                CaptureRequest.CONTROL_AE_MODE,
                                CaptureRequest.CONTROL_AE_MODE_ON
                            )
                            set(
                                CaptureRequest.CONTROL_AWB_MODE,
                                CaptureRequest.CONTROL_AWB_MODE_AUTO
                            )
                            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFps())
                            set(
                                CaptureRequest.NOISE_REDUCTION_MODE,
                                CaptureRequest.NOISE_REDUCTION_MODE_FAST
                            )
                            set(
                                CaptureRequest.EDGE_MODE,
                                CaptureRequest.EDGE_MODE_FAST
                            )
                        }
                        // Applies the current controls and starts the repeating request.
                        updateRequest()
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) {
                        s.close()
                        if (!closed && device === d) {
                            // Reached only while the same device is still current, so a stale
                            // session failure shows no error.
                            fail("This camera stream combination is unavailable. Turn RAW off and retry.")
                        }
                    }
                },
                worker
            )
        } catch (e: Exception) {
            fail("Camera configuration failed. ${e.message}")
        }
    }

    /**
     * The bytes are copied out before use closes the image, because the buffer is invalid
     * afterwards.
     */
    private fun acquireJpeg(reader: ImageReader) {
        reader.acquireNextImage()?.use {
            val buffer = it.planes[0].buffer
            jpegBytes = ByteArray(buffer.remaining()).also(buffer::get)
            completeCapture()
        }
    }

    /**
     * The RAW image stays open until completeCapture has written the DNG. Any earlier unused image
     * is closed first.
     */
    private fun acquireRaw(reader: ImageReader) {
        rawImage?.close()
        rawImage = reader.acquireNextImage()
        completeCapture()
    }

    /**
     * For example, from [15,30], [30,30] and [7,60], the filter leaves the first two, which score
     * 3015 and 3030, so [30,30] wins. If no range stays at or under 30, the first listed range is
     * used.
     */
    private fun chooseFps(): Range<Int> {
        val ranges = characteristics?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: emptyArray()
        // Prefer the highest maximum up to 30 fps, then the highest minimum.
        return ranges
            .filter { it.upper <= 30 }
            .maxByOrNull { it.upper * 100 + it.lower }
            ?: ranges.firstOrNull()
            ?: Range(15, 30)
    }

    /**
     * The flash is used as a preview torch through updateRequest and forced on in still captures.
     * It is never enabled on a camera without a flash.
     */
    fun setFlash(enabled: Boolean) {
        worker.post {
            flashOn = enabled && state.value.flash
            updateRequest()
        }
    }

    /**
     * Resets the stall counter so the health check again allows two reconnects after a manual
     * retry.
     */
    fun retry() {
        worker.post {
            recoveryAttempts = 0
            reconnectOutput()
        }
    }

    /**
     * Restarts only the camera and keeps GL and the preview surface, so flip and RAW toggles avoid
     * rebuilding EGL.
     */
    private fun restart() {
        stopCamera()
        open()
    }

    /**
     * Ignored while recording. A restart is required because the RAW reader is only added when the
     * session is configured.
     */
    fun setRaw(enabled: Boolean) {
        worker.post {
            if (state.value.recording) return@post
            rawOn = enabled && state.value.raw
            restart()
        }
    }

    fun zoom(value: Float) {
        worker.post {
            state.value = state.value.let { it.copy(zoom = value.coerceIn(it.minZoom, it.maxZoom)) }
            updateRequest()
        }
    }

    fun exposure(ev: Float) {
        worker.post {
            state.value = state.value.let { it.copy(ev = ev.coerceIn(it.minEv, it.maxEv)) }
            updateRequest()
        }
    }

    /**
     * Tries the mode that suits the current recording state, then the other continuous mode, then
     * AUTO. OFF is always accepted, so first() always finds a match.
     */
    private fun continuousFocusMode(): Int {
        val available = characteristics?.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            ?: intArrayOf()
        val preferred = if (state.value.recording) {
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        } else {
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        }
        return listOf(
            preferred,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            CameraCharacteristics.CONTROL_AF_MODE_OFF
        ).first { it in available || it == CameraCharacteristics.CONTROL_AF_MODE_OFF }
    }

    /**
     * Bumping the token cancels any pending return from tap focus. A single capture sends
     * AF_TRIGGER_CANCEL, and the trigger is then reset to IDLE so later repeating requests do not
     * keep cancelling.
     */
    fun autoFocus() {
        worker.post {
            tapFocusActive = false
            tapFocusToken++
            state.value = state.value.let { it.copy(autoFocus = true) }
            request?.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            request?.let { session?.capture(it.build(), cameraResultCallback, worker) }
            request?.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            updateRequest()
        }
    }

    /**
     * Ignored without manual focus support. For example, a lens at 5 diopters with a 10-diopter
     * minimum focus distance starts at 0.5.
     */
    fun manualFocus(position: Float? = null) {
        worker.post {
            if (!state.value.manualFocusAvailable) return@post
            tapFocusActive = false
            tapFocusToken++
            val current = state.value
            // Without a position, start from the lens's current focus distance, normalized by the
            // minimum focus distance.
            val currentDistance = lastCameraResult?.get(CaptureResult.LENS_FOCUS_DISTANCE) ?: 0f
            val minimum = characteristics?.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 1f
            val targetPosition = position ?: (currentDistance / minimum.coerceAtLeast(0.001f))
            state.value = current.copy(
                autoFocus = false,
                focusPosition = targetPosition.coerceIn(0f, 1f)
            )
            updateRequest()
        }
    }

    fun autoExposure() {
        worker.post {
            state.value = state.value.let { it.copy(autoExposure = true) }
            updateRequest()
        }
    }

    /**
     * Arguments that are given override the seeded values, and all values are clamped to the
     * sensor ranges. With no arguments, it only switches to manual at the camera's current ISO and
     * shutter.
     */
    fun manualExposure(iso: Int? = null, nanos: Long? = null) {
        worker.post {
            val current = state.value
            if (!current.manualExposureAvailable) return@post
            val result = lastCameraResult
            // When leaving auto exposure, start from the camera's last ISO and shutter.
            val seedIso = if (current.autoExposure) {
                result?.get(CaptureResult.SENSOR_SENSITIVITY) ?: current.iso
            } else {
                current.iso
            }
            val seedNanos = if (current.autoExposure) {
                result?.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: current.exposureNanos
            } else {
                current.exposureNanos
            }
            state.value = current.copy(
                autoExposure = false,
                iso = (iso ?: seedIso).coerceIn(current.minIso, current.maxIso),
                exposureNanos = (nanos ?: seedNanos)
                    .coerceIn(current.minExposureNanos, current.maxExposureNanos)
            )
            updateRequest()
        }
    }

    /**
     * Posts three separate tasks, which run in this order on the worker.
     */
    fun resetAutomatic() {
        autoFocus()
        autoExposure()
        exposure(0f)
    }

    /**
     * Rewrites every control from state and replaces the repeating request. Before a session is
     * configured, request is null and nothing happens. Any error moves the engine to the failed
     * state.
     */
    private fun updateRequest() {
        try {
            val b = request ?: return
            val c = characteristics ?: return
            val controls = state.value
            b.set(
                CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO
            )
            // Manual focus takes precedence over tap focus, and tap focus takes precedence over
            // continuous focus.
            b.set(
                CaptureRequest.CONTROL_AF_MODE,
                when {
                    !controls.autoFocus -> CaptureRequest.CONTROL_AF_MODE_OFF
                    tapFocusActive -> CaptureRequest.CONTROL_AF_MODE_AUTO
                    else -> continuousFocusMode()
                }
            )
            if (!controls.autoFocus) {
                val physicalMinimum = c.get(
                    CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE
                ) ?: 0f
                // LENS_FOCUS_DISTANCE is in diopters; scale the 0-1 slider by the minimum focus distance.
                b.set(CaptureRequest.LENS_FOCUS_DISTANCE, controls.focusPosition * physicalMinimum)
            }
            // With AE off, the camera uses the ISO, exposure time and frame duration set below.
            b.set(
                CaptureRequest.CONTROL_AE_MODE,
                if (controls.autoExposure) CaptureRequest.CONTROL_AE_MODE_ON
                else CaptureRequest.CONTROL_AE_MODE_OFF
            )
            b.set(CaptureRequest.CONTROL_AE_LOCK, false)
            if (!controls.autoExposure) {
                b.set(CaptureRequest.SENSOR_SENSITIVITY, controls.iso)
                b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, controls.exposureNanos)
                // For example, a 10 ms exposure gets a 33.3 ms frame, while a 66.7 ms exposure
                // gets a 66.7 ms frame, capped by the sensor's longest frame duration.
                val minimumFrame = 1_000_000_000L / 30L
                val maximumFrame = c.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION)
                    ?: Long.MAX_VALUE
                // Frame duration is at least 1/30 s and never shorter than the exposure.
                b.set(
                    CaptureRequest.SENSOR_FRAME_DURATION,
                    maxOf(minimumFrame, controls.exposureNanos).coerceAtMost(maximumFrame)
                )
            }
            // Cameras with a zoom ratio range take the ratio directly. Otherwise the zoom becomes
            // a centered crop, so a 4000x3000 active array at 2x gives a 2000x1500 crop around its
            // center.
            if (c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) != null) {
                b.set(CaptureRequest.CONTROL_ZOOM_RATIO, state.value.zoom)
            } else {
                val sensorArea = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
                val zoom = state.value.zoom
                val cropW = (sensorArea.width() / zoom).toInt()
                val cropH = (sensorArea.height() / zoom).toInt()
                b.set(
                    CaptureRequest.SCALER_CROP_REGION,
                    Rect(
                        sensorArea.centerX() - cropW / 2,
                        sensorArea.centerY() - cropH / 2,
                        sensorArea.centerX() + cropW / 2,
                        sensorArea.centerY() + cropH / 2
                    )
                )
            }
            // EV is turned into compensation steps. For example, 0.5 EV with a 1/3 step gives 1.5,
            // which rounds to 2 and is then clamped to the camera's range.
            val range = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)!!
            val evStep = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)!!.toFloat()
            if (evStep > 0f) {
                b.set(
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                    (state.value.ev / evStep).roundToInt().coerceIn(range.lower, range.upper)
                )
            }
            b.set(
                CaptureRequest.FLASH_MODE,
                if (flashOn && state.value.flash) CaptureRequest.FLASH_MODE_TORCH
                else CaptureRequest.FLASH_MODE_OFF
            )
            // Without a session, the request is built but not sent.
            session?.setRepeatingRequest(b.build(), cameraResultCallback, worker)
        } catch (e: Exception) {
            fail("Camera controls unavailable. ${e.message}")
        }
    }

    /**
     * x and y are normalized 0..1 positions in the preview view. They are mapped back through the
     * crop, display rotation and zoom to a 200x200 region in sensor active-array pixels. That
     * region is used for metering and, when auto focus is on, for a one-shot focus scan.
     */
    fun focus(x: Float, y: Float) {
        worker.post {
            try {
                val c = characteristics ?: return@post
                val active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
                    ?: return@post
                val sourceW = previewSize.width
                val sourceH = previewSize.height
                val displayPortrait = orientation() % 180 != 0
                val bufferAspect = if (displayPortrait) {
                    sourceH.toFloat() / sourceW
                } else {
                    sourceW.toFloat() / sourceH
                }
                val selected = ratio
                // For example, on a portrait display a 1440x1080 buffer has aspect 0.75. At ratio
                // 1.0, scaleY is 0.75, so a tap at y=0 maps to 0.125 of the buffer height.
                val scaleX = if (bufferAspect > selected) selected / bufferAspect else 1f
                val scaleY = if (bufferAspect < selected) bufferAspect / selected else 1f
                // Map the tap from the cropped preview back to the full buffer; the front camera is mirrored.
                val cropX =0.5f + ((if (isFront) 1f - x else x) - 0.5f) * scaleX
                val cropY = 0.5f + (y - 0.5f) * scaleY
                // Undoes the display orientation. At 90 degrees, a tap at (0.25, 0.5) becomes
                // (0.5, 0.75) in sensor orientation.
                val display = when (orientation()) {
                    90 -> cropY to (1f - cropX)
                    180 -> (1f - cropX) to (1f - cropY)
                    270 -> (1f - cropY) to cropX
                    else -> cropX to cropY
                }
                // Convert to active-array coordinates, accounting for digital zoom.
                val zoom = maxOf(1f, state.value.zoom)
                // At zoom 1 on a 4000x3000 array, (0.5, 0.75) lands at (2000, 2250).
                val px = (active.centerX() + (display.first - 0.5f) * active.width() / zoom).toInt()
                val py = (active.centerY() + (display.second - 0.5f) * active.height() / zoom).toInt()
                // Half the region size in active-array pixels. Each edge is clamped inside the
                // array and kept at least one pixel away from the opposite side.
                val half = 100
                val region = MeteringRectangle(
                    Rect(
                        (px - half).coerceIn(active.left, active.right - 1),
                        (py - half).coerceIn(active.top, active.bottom - 1),
                        (px + half).coerceIn(active.left + 1, active.right),
                        (py + half).coerceIn(active.top + 1, active.bottom)
                    ),
                    MeteringRectangle.METERING_WEIGHT_MAX
                )
                request?.let { b ->
                    val aeRegions = c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
                    // AE regions are only sent in auto exposure, because manual exposure ignores
                    // metering.
                    if (aeRegions > 0 && state.value.autoExposure) {
                        b.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(region))
                    }
                    val afAvailable = c.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: intArrayOf()
                    if (state.value.autoFocus &&
                        CameraCharacteristics.CONTROL_AF_MODE_AUTO in afAvailable
                    ) {
                        val afRegions = c.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0
                        if (afRegions > 0) b.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(region))
                        // Cancel any running scan, switch to AUTO and trigger a scan on the tapped region.
                        // Continuous AF returns after a timeout.
                        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
                        // The cancel goes out first. The repeating request then switches to
                        // AF_MODE_AUTO, and START is sent as a single capture. The trigger returns
                        // to IDLE so later builds of this request do not restart the scan.
                        session?.capture(b.build(), cameraResultCallback, worker)
                        tapFocusActive = true
                        updateRequest()
                        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                        session?.capture(b.build(), cameraResultCallback, worker)
                        b.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                        // After 2.5 s, continuous focus returns, unless another tap, a focus
                        // change or stopCamera has bumped the token in the meantime.
                        val token = ++tapFocusToken
                        worker.postDelayed({
                            if (token == tapFocusToken && state.value.autoFocus) {
                                tapFocusActive = false
                                updateRequest()
                            }
                        }, 2_500)
                    }
                }
                // Runs even when the tap-focus branch is skipped, so the AE region alone still
                // takes effect.
                updateRequest()
            } catch (e: Exception) {
                Log.w("KachikCamera", "Point metering unavailable", e)
            }
        }
    }

    /**
     * Refuses the capture unless the camera is ready and no other capture is pending. The callback
     * gets the JPEG bytes and, if RAW was captured, a DNG file in the cache directory, or a
     * failure, and it is always called on the main thread.
     */
    fun capturePhoto(callback: (Result<Pair<ByteArray, File?>>) -> Unit) {
        worker.post {
            if (!state.value.ready || capture != null) {
                main.post { callback(Result.failure(IllegalStateException("Camera is not ready."))) }
                return@post
            }
            // Per-capture buffers are reset so parts left from a previous capture cannot complete
            // this one.
            capture = callback
            jpegBytes = null
            captureRaw = rawOn && rawReader != null
            rawResult = null
            rawImage?.close()
            rawImage = null
            try {
                val b = device!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(jpeg!!.surface)
                    if (captureRaw) addTarget(rawReader!!.surface)
                    set(CaptureRequest.JPEG_ORIENTATION, orientation())
                    set(CaptureRequest.JPEG_QUALITY, 95.toByte())
                }
                // Carry the preview's zoom, exposure and focus controls into the still capture.
                request?.build()?.let { live ->
                    fun <T> copy(key: CaptureRequest.Key<T>) {
                        live.get(key)?.let { b.set(key, it) }
                    }
                    copy(CaptureRequest.CONTROL_ZOOM_RATIO)
                    copy(CaptureRequest.SCALER_CROP_REGION)
                    copy(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)
                    copy(CaptureRequest.CONTROL_MODE)
                    copy(CaptureRequest.CONTROL_AF_MODE)
                    copy(CaptureRequest.CONTROL_AF_REGIONS)
                    copy(CaptureRequest.LENS_FOCUS_DISTANCE)
                    copy(CaptureRequest.CONTROL_AE_MODE)
                    copy(CaptureRequest.CONTROL_AE_REGIONS)
                    // The sensor keys are copied only in manual exposure, because auto exposure
                    // chooses its own values.
                    if (!state.value.autoExposure) {
                        copy(CaptureRequest.SENSOR_SENSITIVITY)
                        copy(CaptureRequest.SENSOR_EXPOSURE_TIME)
                        copy(CaptureRequest.SENSOR_FRAME_DURATION)
                    }
                }
                if (flashOn && state.value.flash && state.value.autoExposure) {
                    b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                }
                session!!.capture(
                    b.build(),
                    object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureCompleted(
                            s: CameraCaptureSession,
                            r: CaptureRequest,
                            result: TotalCaptureResult
                        ) {
                            // The result supplies the metadata DngCreator needs. For JPEG-only
                            // captures, its arrival just makes one more completion check.
                            rawResult = result
                            completeCapture()
                        }

                        override fun onCaptureFailed(
                            s: CameraCaptureSession,
                            r: CaptureRequest,
                            failure: android.hardware.camera2.CaptureFailure
                        ) = captureError("Capture failed.")
                    },
                    worker
                )
                // Fires only if this same callback is still pending after 8 s. Finished or failed
                // captures have already cleared it.
                worker.postDelayed({
                    if (capture === callback) captureError("Capture timed out. Please retry.")
                }, 8_000)
            } catch (e: Exception) {
                captureError(e.message ?: "Capture failed")
            }
        }
    }

    /**
     * Called when the JPEG, the RAW image or the capture result arrives. It returns early until
     * every needed part is present, writes the DNG if needed, then clears the pending state and
     * delivers the result once.
     */
    private fun completeCapture() {
        val bytes = jpegBytes ?: return
        val r = capture ?: return
        var dng: File? = null
        if (captureRaw) {
            val image = rawImage ?: return
            val result = rawResult ?: return
            try {
                dng = File(context.cacheDir, "${System.nanoTime()}.dng")
                val cameraInfo = characteristics!!
                val creator = DngCreator(cameraInfo, result)
                creator.setOrientation(
                    when (orientation()) {
                        90 -> ExifInterface.ORIENTATION_ROTATE_90
                        180 -> ExifInterface.ORIENTATION_ROTATE_180
                        270 -> ExifInterface.ORIENTATION_ROTATE_270
                        else -> ExifInterface.ORIENTATION_NORMAL
                    }
                ).use { oriented ->
                    FileOutputStream(dng).use { oriented.writeImage(it, image) }
                }
            } catch (e: Exception) {
                // A failed DNG write fails the whole capture, and the JPEG is dropped with it.
                return captureError("RAW capture failed: ${e.message}")
            } finally {
                image.close()
                rawImage = null
            }
        }
        capture = null
        jpegBytes = null
        main.post { r(Result.success(bytes to dng)) }
    }

    /**
     * Clears the pending callback before posting, so late image or result callbacks find nothing
     * left to complete.
     */
    private fun captureError(message: String) {
        val r = capture
        capture = null
        rawImage?.close()
        rawImage = null
        main.post { r?.invoke(Result.failure(IllegalStateException(message))) }
    }

    /**
     * Degrees between the sensor and the display, subtracted for back lenses and added for
     * mirrored front lenses. For example, a back sensor at 90 with the display rotated 90 degrees
     * gives 0, and a front sensor at 270 with rotation 0 gives 270. Without a view, a rotation of
     * 0 is assumed.
     */
    private fun orientation(): Int {
        val displayRotation = view?.display?.rotation ?: Surface.ROTATION_0
        val degrees = displayRotation * 90
        return if (isFront) (sensor + degrees) % 360 else (sensor - degrees + 360) % 360
    }

    /**
     * Combines the SurfaceTexture's transform with a correction built around the texture center.
     * The correction rotates to the display orientation, crops to fill targetRatio, mirrors front
     * cameras and flips Y. For example, a 1440x1080 buffer on a portrait display has aspect 0.75,
     * so a target of 1.0 keeps 75% of its height.
     */
    private fun textureMap(targetRatio: Float): FloatArray {
        val textureMatrix = GlLook.identityMatrix()
        cameraTexture!!.getTransformMatrix(textureMatrix)
        // If the texture matrix already rotates by 90/270 degrees, add no extra rotation.
        val producerRotated = kotlin.math.abs(textureMatrix[1]) > kotlin.math.abs(textureMatrix[0])
        val rotation = if (producerRotated) 0 else orientation()
        val displayPortrait = (rotation % 180 != 0) != producerRotated
        val bufferAspect = if (displayPortrait) {
            previewSize.height.toFloat() / previewSize.width
        } else {
            previewSize.width.toFloat() / previewSize.height
        }
        // Aspect-fill crop to the target ratio; front cameras are mirrored.
        val scaleX = if (bufferAspect > targetRatio) targetRatio / bufferAspect else 1f
        val scaleY = if (bufferAspect < targetRatio) bufferAspect / targetRatio else 1f
        // The translations move the pivot to the texture center, so rotation and scaling keep the
        // crop centered.
        val correction = GlLook.identityMatrix().also {
            Matrix.translateM(it, 0, 0.5f, 0.5f, 0f)
            Matrix.rotateM(it, 0, rotation.toFloat(), 0f, 0f, 1f)
            Matrix.scaleM(it, 0, if (isFront) -scaleX else scaleX, -scaleY, 1f)
            Matrix.translateM(it, 0, -0.5f, -0.5f, 0f)
        }
        return FloatArray(16).also { Matrix.multiplyMM(it, 0, textureMatrix, 0, correction, 0) }
    }

    /**
     * A camera frame sets frameAvailable before the coalescing check, so it is not lost when a
     * redraw is already queued.
     */
    private fun requestRender(newCameraFrame: Boolean = false) {
        if (newCameraFrame) frameAvailable.set(true)
        if (renderScheduled.compareAndSet(false, true)) worker.post {
            renderScheduled.set(false)
            drawFrame(frameAvailable.getAndSet(false))
        }
    }

    /**
     * Latches a new camera frame and draws it to the screen. It then sends the frame either to the
     * video encoder or to an occasional snapshot. The first successful swap marks the engine
     * ready, which the open timeout relies on.
     */
    private fun drawFrame(newCameraFrame: Boolean) {
        // Logs only the first three calls.
        if (frameCount++ < 3) Log.d(
            "KachikCamera",
            "frame $frameCount view=${view?.width}x${view?.height} active=$active egl=${egl != null}"
        )
        // Skips drawing when the engine is paused or closed, GL is down, or the bound surface is
        // not the one the view requested.
        if (closed || !active || egl == null || screen == null ||
            boundOutput !== requestedOutput) return
        try {
            val core = egl!!
            core.current(screen!!)
            if (newCameraFrame) {
                cameraTexture!!.updateTexImage()
                val now = SystemClock.elapsedRealtime()
                // healthySince restarts on the first frame and after any gap of more than 2 s. The
                // health check needs 10 s of steady frames after that before it resets the attempt
                // count.
                if (!hasCameraFrame || now - lastFreshFrame > 2_000) healthySince = now
                lastFreshFrame = now
                hasCameraFrame = true
            }
            if (!hasCameraFrame) return
            val previewWidth = view?.width ?: 0
            val previewHeight = view?.height ?: 0
            // A view that has not been laid out yet has zero size, and drawing waits until it has
            // one.
            if (previewWidth == 0 || previewHeight == 0) return
            try {
                val displayRecipe = if (previewOriginal) recipe.compared("Original") else recipe
            gl!!.draw(external, displayRecipe, previewWidth, previewHeight, textureMap(ratio))
            if (!EGL14.eglSwapBuffers(core.display, screen)) {
                throw IllegalStateException("Camera display swap failed")
            }
            displayedRecipe = displayRecipe
            displayedAtNanos = SystemClock.elapsedRealtimeNanos()
            // Only the first successful frame changes the state, which avoids publishing a new
            // value on every draw.
            if (!state.value.ready) state.value = state.value.let {
                it.copy(ready = true, failed = false, message = "")
            }
            val now = SystemClock.elapsedRealtime()
            // While recording, new frames go to the encoder surface instead of snapshots.
            if (videoSurface != null && newCameraFrame) {
                core.current(videoSurface!!)
                gl!!.draw(external, videoRecipe, 720, 1280, textureMap(9f / 16f))
                // The camera timestamp becomes the encoder presentation time, so clip timing
                // follows capture times rather than draw times.
                EGLExt.eglPresentationTimeANDROID(core.display, videoSurface!!, cameraTexture!!.timestamp)
                EGL14.eglSwapBuffers(core.display, videoSurface)
                // Recording stops at 15 s, checked against frame times here and by a timer set in
                // startVideo.
                val seconds = ((now - videoStart) / 1000).toInt()
                if (state.value.elapsed != seconds) {
                    state.value = state.value.let { it.copy(elapsed = seconds) }
                }
                if (seconds >= 15) stopVideoInternal()
            } else if (videoSurface == null && newCameraFrame &&
                now - lastSnapshotAt >= (if (burstMode) 140 else 1_000) &&
                requestedId == null && !snapshotPending.get()
            ) {
                lastSnapshotAt = now
                val currentBurst = burstMode
                // These values are captured so the finished frame can be dropped if the camera,
                // ratio, mode or revision changed during encoding.
                val currentGeneration = generation
                val sharedRevision = snapshotRevision.get()
                val currentRatio = ratio
                // At ratio 0.75, the snapshot is 540x720, or 1080x1440 in burst mode. At ratio
                // 1.5, a burst snapshot is 1440x960. Both dimensions always fit the 1440 square
                // surface.
                val edge = if (currentBurst) 1_440 else 720
                val bufferWidth = if (currentRatio <= 1f) (edge * currentRatio).toInt() else edge
                val bufferHeight = if (currentRatio <= 1f) edge else (edge / currentRatio).toInt()
                if (burstSurface == null) {
                    burstSurface = core.buffer(1_440, 1_440)
                    burstBytes = ByteBuffer.allocateDirect(1_440 * 1_440 * 4)
                        .order(ByteOrder.nativeOrder())
                }
                core.current(burstSurface!!)
                // Snapshots always use the original recipe, not the live look.
                gl!!.draw(external, originalRecipe, bufferWidth, bufferHeight, textureMap(currentRatio))
                // clear() only resets position and limit, and readPixels fills the buffer from its
                // start.
                val bytes = burstBytes!!.also { it.clear() }
                GLES30.glReadPixels(
                    0, 0, bufferWidth, bufferHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, bytes
                )
                // The screen surface is made current again so the next draw goes to the view.
                core.current(screen!!)
                snapshotPending.set(true)
                snapshotWorker.execute {
                    var bitmap: Bitmap? = null
                    try {
                        // GPU readback is bottom-origin; flip the rows.
                        val row = bufferWidth * 4
                        val upper = ByteArray(row)
                        val lower = ByteArray(row)
                        for (y in 0 until bufferHeight / 2) {
                            val a = y * row
                            val b = (bufferHeight - y - 1) * row
                            bytes.position(a); bytes.get(upper)
                            bytes.position(b); bytes.get(lower)
                            bytes.position(a); bytes.put(lower)
                            bytes.position(b); bytes.put(upper)
                        }
                        bytes.position(0)
                        bitmap = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)
                        bitmap.copyPixelsFromBuffer(bytes)
                        val sharpness = if (currentBurst) sharpness(bitmap) else 0.0
                        val output = ByteArrayOutputStream()
                        bitmap.compress(
                            Bitmap.CompressFormat.JPEG, if (currentBurst) 92 else 88, output
                        )
                        val frame = TimedFrame(now, sharpness, output.toByteArray())
                        // The result is added on the worker, where the generation, mode and ratio
                        // are read. Any change made since the snapshot began drops it.
                        worker.post {
                            if (!closed && active && currentGeneration == generation &&
                                sharedRevision == snapshotRevision.get() &&
                                currentBurst == burstMode && currentRatio == ratio
                            ) frames.add(frame)
                        }
                    } catch (error: Exception) {
                        Log.w("KachikCamera", "Snapshot skipped", error)
                    } finally {
                        bitmap?.recycle()
                        // Cleared in finally, so a failed encode does not block later snapshots.
                        snapshotPending.set(false)
                    }
                }
            }
        } catch (e: Exception) {
                fail("Preview interrupted. ${e.message}")
            }
        } catch (e: Exception) {
            fail("Preview interrupted. ${e.message}")
        }
    }

    /**
     * Decodes the frame that frames.best picks for the current time. It returns null when no frame
     * is chosen, and it runs on the caller's thread.
     */
    fun bestBurst(): Bitmap? = frames.best(SystemClock.elapsedRealtime())?.value?.let {
        BitmapFactory.decodeByteArray(it, 0, it.size)
    }

    /**
     * Sums the absolute RGB differences between each sampled pixel and its right-hand neighbour.
     * Samples lie on a 5-pixel grid that skips the borders, so more horizontal edge contrast gives
     * a higher score. The score is not normalized, so it compares only frames of the same size,
     * which holds because frames is cleared on every ratio or mode change.
     */
    private fun sharpness(b: Bitmap): Double {
        var score = 0.0
        val pixels = IntArray(b.width * b.height)
        b.getPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
        for (y in 1 until b.height - 1 step 5)
            for (x in 1 until b.width - 1 step 5) {
                val p = pixels[y * b.width + x]
                val r = pixels[y * b.width + x + 1]
                score += abs(Color.red(p) - Color.red(r)) +
                    abs(Color.green(p) - Color.green(r)) + abs(Color.blue(p) - Color.blue(r))
            }
        return score
    }

    /**
     * Shows recording right away on the caller's thread, then checks again on the worker. If the
     * camera closed, paused or lost readiness in the meantime, the flag is rolled back.
     * videoStarting is released in finally in every case.
     */
    fun startVideo() {
        if (!state.value.ready || !videoStarting.compareAndSet(false, true)) return
        state.value = state.value.let { it.copy(recording = true) }
        worker.post {
            if (closed || !active || !state.value.ready || recorder != null) {
                if (recorder == null) state.value = state.value.let { it.copy(recording = false) }
                videoStarting.set(false)
                return@post
            }
            try {
                videoRecipe = recipe
                val file = File(context.cacheDir, "clip-${System.currentTimeMillis()}.mp4")
                val newRecorder = MediaRecorder(context)
                recorder = newRecorder
                videoFile = file
                // MediaRecorder needs its sources set before the output format, and the encoders,
                // size, rate and file set before prepare(). Its input surface exists only after
                // prepare().
                if (sound) newRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                newRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                newRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                newRecorder.setVideoSize(720, 1_280)
                newRecorder.setVideoFrameRate(30)
                newRecorder.setVideoEncodingBitRate(6_000_000)
                if (sound) {
                    newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    newRecorder.setAudioEncodingBitRate(128_000)
                }
                newRecorder.setOutputFile(file.absolutePath)
                newRecorder.prepare()
                // An EGL window surface over the recorder's input. drawFrame renders each new
                // camera frame into it at 720x1280.
                videoSurface = egl!!.window(newRecorder.surface)
                newRecorder.start()
                videoFile = file
                recorder = newRecorder
                videoStart = SystemClock.elapsedRealtime()
                state.value = state.value.let { it.copy(recording = true) }
                updateRequest()
                // The backup 15 s stop only applies if this recorder is still the current one.
                worker.postDelayed({ if (recorder === newRecorder) stopVideoInternal() }, 15_000)
            } catch (e: Exception) {
                // On a start failure, the partial file is deleted and the error goes to onVideo on
                // the main thread.
                stopVideoInternal(delivered = false)
                main.post { onVideo?.invoke(Result.failure(e)) }
            } finally {
                videoStarting.set(false)
            }
        }
    }
    fun stopVideo() {
        worker.post { stopVideoInternal() }
    }
    /**
     * Does nothing when no recorder is set. Clearing recorder first makes the call run only once.
     * A failing stop() is caught and reported as the result, and the encoder surface is destroyed.
     * updateRequest runs again so focus can switch back from video to picture mode. Undelivered
     * clips are deleted.
     */
    private fun stopVideoInternal(delivered: Boolean = true) {
        val current = recorder ?: return
        recorder = null
        val video = videoFile
        val failure = try { current.stop(); null } catch (error: Exception) { error }
        current.release()
        videoSurface?.let { egl?.destroy(it) }; videoSurface = null
        state.value = state.value.let { it.copy(recording = false) }
        updateRequest()
        if (delivered) main.post {
            onVideo?.invoke(
                if (failure == null && video != null && video.length() > 0) Result.success(video)
                else Result.failure(failure ?: IllegalStateException("Clip could not be saved."))
            )
        } else {
            video?.delete()
        }
    }
    /**
     * Called on the main thread with the clip file, or with a failure when the file is missing or
     * empty.
     */
    var onVideo: ((Result<File>) -> Unit)? = null

    /**
     * Set false by pause(). open() and drawFrame check it, so a paused engine neither reopens nor
     * draws.
     */
    private var active = true
    /**
     * Ends any recording (and still delivers it), then closes the camera. GL and the surface are
     * kept, so resume() only needs to reopen.
     */
    fun pause() {
        worker.post {
            Log.d("KachikCamera", "pause")
            active = false
            if (recorder != null) stopVideoInternal()
            stopCamera()
        }
    }
    /**
     * Does nothing if already active or closed.
     */
    fun resume() {
        worker.post {
            Log.d("KachikCamera", "resume active=$active egl=${egl != null}")
            if (active || closed) return@post
            active = true
            open()
        }
    }
    /**
     * Bumping the generation invalidates open callbacks, the start timeout and in-flight
     * snapshots. A pending still capture fails with a message. GL objects are left alone, so the
     * camera can reopen onto the same texture.
     */
    private fun stopCamera() {
        tapFocusActive = false
        tapFocusToken++
        lastCameraResult = null
        opening = false
        generation++
        session?.close(); session = null
        device?.close(); device = null
        jpeg?.close(); jpeg = null
        rawReader?.close(); rawReader = null
        request = null
        state.value = state.value.let { it.copy(ready = false) }
        if (capture != null) captureError("Camera closed before capture completed.")
        frames.clear()
    }

    /**
     * Deleting GL objects needs a current context. The view's window surface may already be gone,
     * so the burst surface or a throwaway 1x1 surface is made current instead. Surfaces and the
     * context are destroyed even if cleanup fails.
     */
    private fun releaseGl() {
        hasCameraFrame = false
        frameAvailable.set(false)
        displayedRecipe = null
        cameraSurface?.release(); cameraSurface = null
        cameraTexture?.release(); cameraTexture = null
        egl?.let { core ->
            var anyEglSurface: EGLSurface? = null
            try {
                anyEglSurface = burstSurface ?: core.buffer(1, 1)
                core.current(anyEglSurface!!)
                gl?.close()
                GLES30.glDeleteTextures(1, intArrayOf(external), 0)
            } catch (error: Exception) {
                // Cleanup can fail once the surface is lost; surfaces and context are still released below.
                Log.w("KachikCamera", "Graphics cleanup after surface loss", error)
            } finally {
                anyEglSurface?.let(core::destroy)
                screen?.let(core::destroy)
                core.close()
            }
        }
        burstSurface = null; burstBytes = null
        gl = null; external = 0; screen = null; egl = null; boundOutput = null
        window?.release(); window = null
    }

    /**
     * Posted behind all queued work, so earlier tasks finish first. The health loop and pending
     * state are cleared, the camera and GL are torn down, and the threads are shut down last.
     */
    fun close() {
        worker.post {
            closed = true
            worker.removeCallbacks(previewHealth)
            requestedOutput = null
            view = null
            stopVideoInternal(delivered = false)
            stopCamera()
            releaseGl()
            snapshotWorker.shutdown()
            thread.quitSafely()
        }
    }

    /**
     * Clears opening so a later retry can open the camera again, and publishes the message in a
     * failed, not-ready state.
     */
    private fun fail(message: String) {
        opening = false
        state.value = state.value.let { it.copy(ready = false, failed = true, message = message) }
        Log.w("KachikCamera", message)
    }

    /**
     * Starts the one-second health loop as soon as the engine is constructed.
     */
    init { worker.postDelayed(previewHealth, 1_000) }
}
