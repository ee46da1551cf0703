package com.lanlalor.kachik

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Takes one photo from each camera of the pair, stacks them top to bottom into a 720x1280
 * master, renders the styled image and opens the review screen.
 */
suspend fun captureDoubleTake(pair: List<CameraEngine>?, m: AppModel) {
    // Grab a still from each camera in turn.
    val jpegs = pair!!.map { camera ->
        suspendCancellableCoroutine<ByteArray> { cont ->
            camera.capturePhoto { result ->
                if (cont.isActive) result.fold({ cont.resume(it.first) }, cont::resumeWithException)
            }
        }
    }
    val master = withContext(Dispatchers.Default) {
        val w = 720
        val h = 1280
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        jpegs.forEachIndexed { index, bytes ->
            val bmp = m.repo.decode(bytes, 1440)
            // Crop 1.125 matches each half's shape, 720 / 640 = 1.125, so scaling into the half
            // below does not stretch the photo.
            val cropped = cropBitmap(bmp, Crop(1.125f))
            // Index 0 fills rows 0 to 640 and index 1 fills rows 640 to 1280.
            val top = index * (h / 2)
            canvas.drawBitmap(cropped, null, Rect(0, top, w, top + h / 2), Paint(Paint.FILTER_BITMAP_FLAG))
            // cropBitmap may return its input; then bmp.recycle() alone frees it.
            if (cropped !== bmp) cropped.recycle()
            bmp.recycle()
        }
        out
    }
    m.master.value = master
    m.styled.value = withContext(RenderDispatch.dispatcher) { PhotoRenderer.render(master, m.recipe.value) }
    m.bytes = null; m.videoFile = null; m.rawFile = null
    // 9/16 matches the 720x1280 master.
    m.current.value = null; m.saved = false; m.crop.value = Crop(9f / 16f)
    m.screen.value = "review"
}
