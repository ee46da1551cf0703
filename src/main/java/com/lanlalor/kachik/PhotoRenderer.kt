package com.lanlalor.kachik

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.withContext

/**
 * Renders photos through GlLook offscreen. Its GL context lives on RenderDispatch's thread and is
 * kept between renders.
 */
object PhotoRenderer {
    private var egl: EglCore? = null
    private var look: GlLook? = null

    /**
     * Crops [bitmap] to [crop] (none when null), shrinks it so no side exceeds [maxEdge], and
     * returns a new bitmap of that size with [recipe]'s look. The input is left untouched.
     */
    suspend fun render(bitmap: Bitmap, recipe: Recipe, crop: Crop? = null, maxEdge: Int = 4096): Bitmap =
        withContext(RenderDispatch.dispatcher) {
            val cropped = if (crop != null) cropBitmap(bitmap, crop) else bitmap
            val (w, h) = fitSize(cropped.width, cropped.height, maxEdge)
            val source = if (w != cropped.width || h != cropped.height) Bitmap.createScaledBitmap(cropped, w, h, true) else cropped
            val core = egl ?: EglCore().also { egl = it }
            val surface = core.buffer(w, h)
            try {
                core.current(surface)
                val gl = look ?: GlLook(false).apply { create() }.also { look = it }
                val texture = IntArray(1).also { GLES30.glGenTextures(1, it, 0) }[0]
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
                // Row 0 of the bitmap goes to t = 0, the top of the drawn image.
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, source, 0)
                if (source !== bitmap) source.recycle()
                if (cropped !== bitmap && cropped !== source) cropped.recycle()
                gl.draw(texture, recipe, w, h, GlLook.identityMatrix())
                val pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
                GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixels)
                GLES30.glDeleteTextures(1, intArrayOf(texture), 0)
                // Readback starts at the bottom row; flip the rows into bitmap order.
                val row = w * 4
                val upper = ByteArray(row)
                val lower = ByteArray(row)
                for (y in 0 until h / 2) {
                    pixels.position(y * row); pixels.get(upper)
                    pixels.position((h - 1 - y) * row); pixels.get(lower)
                    pixels.position(y * row); pixels.put(lower)
                    pixels.position((h - 1 - y) * row); pixels.put(upper)
                }
                pixels.position(0)
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(pixels) }
            } finally {
                core.destroy(surface)
            }
        }
}
