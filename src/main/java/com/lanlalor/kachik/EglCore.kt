/*
 * Wraps one EGL rendering context and the surfaces it draws into. The constructor takes a hold on
 * the shared display, chooses an RGBA8888 ES 3 config that also supports window and pbuffer
 * surfaces, and creates the context. If either step fails, it gives the display hold back and
 * throws. Callers then create surfaces with window or buffer, call current before issuing GL
 * calls, and destroy each surface. Only after that do they call close, which releases the context
 * and the display hold.
 */
package com.lanlalor.kachik

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * One OpenGL ES 3 context on the shared display, with the window and offscreen surfaces drawn
 * through it. Use it from one thread only: the thread that makes its surfaces current.
 */
class EglCore {
    /**
     * Acquired before anything else, so every failure path in init below releases it, keeping
     * acquire and release paired one to one.
     */
    val display: EGLDisplay = SharedEglDisplay.acquire()
    private val config: EGLConfig
    private val context: EGLContext

    init {
        // Recordable, so a MediaRecorder input surface can take the same frames as the preview.
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
        )
        // At most one config is requested; count[0] reports how many matched, and 0 means none
        // did.
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            SharedEglDisplay.release()
            throw IllegalStateException("No OpenGL ES 3 configuration.")
        }
        // This is reached only when count[0] is at least 1, so the first slot has been filled.
        config = configs[0]!!
        // Passing EGL_NO_CONTEXT as the share context means this context shares no textures or
        // programs with any other EglCore.
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0
        )
        if (context == EGL14.EGL_NO_CONTEXT) {
            SharedEglDisplay.release()
            throw IllegalStateException("No OpenGL ES 3 context.")
        }
    }

    /** A surface that draws into [surface], such as a TextureView's or an encoder's. */
    fun window(surface: Surface): EGLSurface =
        EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0).also {
            // check throws IllegalStateException, so a surface that was not created never reaches
            // the caller.
            check(it != EGL14.EGL_NO_SURFACE) { "No window surface." }
        }

    /** An offscreen surface of [width]×[height]. */
    fun buffer(width: Int, height: Int): EGLSurface =
        EGL14.eglCreatePbufferSurface(
            display, config, intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE), 0
        ).also { check(it != EGL14.EGL_NO_SURFACE) { "No offscreen surface." } }

    /** Makes [surface] the target of this thread's GL calls. */
    fun current(surface: EGLSurface) {
        // The same surface is used for both drawing and reading. A false result throws instead of
        // leaving GL calls aimed at an old target.
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "The surface could not be made current." }
    }

    /**
     * close does not destroy surfaces, so call this for every surface from window or buffer before
     * closing.
     */
    fun destroy(surface: EGLSurface) {
        EGL14.eglDestroySurface(display, surface)
    }

    /** Releases the context and this owner's hold on the shared display. */
    fun close() {
        // The context is unbound first because EGL only defers destroying a context that is still
        // current; unbinding lets it be freed at once.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(display, context)
        SharedEglDisplay.release()
    }
}
