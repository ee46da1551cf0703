/*
 * Starts MainActivity on a 411×891 dp screen with a back camera allowed, lets its startup work
 * run, and draws the window's decor view into a bitmap saved as a PNG.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the host's part only. A back camera is registered and allowed, MainActivity is
 * started and composed on a phone-sized screen, and the screen is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun start() {
        allowCamera()
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // has a size before it is drawn.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Forty steps allow 2 s of real time and 4 s of looper time.
        settle(40)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the file is overwritten on every run.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
