package com.lanlalor.kachik

import android.opengl.EGL14
import android.opengl.EGLDisplay

// One EGL display shared by all its users in the process.
// Refcounted: the display is initialized by the first acquire() and only
// terminated when the last owner calls release().
// display is left untyped: a host without native EGL leaves EGL_NO_DISPLAY null.
object SharedEglDisplay {
    private var display = EGL14.EGL_NO_DISPLAY
    private var owners = 0

    @Synchronized
    fun acquire(): EGLDisplay {
        if (owners == 0) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val v = IntArray(2)
            // eglInitialize writes the version into v[0] and v[1]; on failure, check throws before
            // owners++, so the next acquire retries.
            check(EGL14.eglInitialize(display, v, 0, v, 1))
        }
        owners++
        return display
    }

    @Synchronized
    fun release() {
        // Each call must pair with an earlier acquire.
        owners--
        if (owners == 0) {
            EGL14.eglTerminate(display)
            display = EGL14.EGL_NO_DISPLAY
        }
    }
}
