/*
 * Covers the photo pipeline: an import styled to a crop and a preview size, the GL look's uniforms
 * and colour cubes per draw, and the camera engine's burst choice. Two Robolectric shadows record
 * GL calls into static lists that a test clears before drawing. glGetUniformLocation hands out
 * indices in lookup order so that every later uniform write maps back to its name. The burst test
 * reaches the engine's private frame buffer and sharpness method by reflection, fills the buffer
 * with frames of known sharpness and age, and follows the chosen frame through capture and Keep.
 */
package com.lanlalor.kachik

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.Buffer
import java.nio.FloatBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/** Issue 4: photos styled to size, the look's uniforms, the burst's best frame. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PipelineTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Robolectric's GL keeps its counters; this also names uniform locations and records what is set. */
    @Implements(GLES20::class)
    class RecordingGl : ShadowGLES20() {
        companion object {
            /**
             * Static and shared by all tests in the run, so a test clears these lists before
             * drawing.
             */
            val names = ArrayList<String>()
            val set = ArrayList<Pair<String, FloatArray>>()
            /**
             * Each lookup returns the list's current size, then appends the name: the first lookup
             * gets 0, the next 1, even when a name is asked for again.
             */
            @JvmStatic @Implementation fun glGetUniformLocation(program: Int, name: String): Int = names.size.also { names += name }
            @JvmStatic @Implementation fun glUniform1f(l: Int, x: Float) { set += names[l] to floatArrayOf(x) }
            @JvmStatic @Implementation fun glUniform1i(l: Int, x: Int) { set += names[l] to floatArrayOf(x.toFloat()) }
            @JvmStatic @Implementation fun glUniform2f(l: Int, x: Float, y: Float) { set += names[l] to floatArrayOf(x, y) }
            @JvmStatic @Implementation fun glUniform4f(l: Int, x: Float, y: Float, z: Float, w: Float) { set += names[l] to floatArrayOf(x, y, z, w) }
            /**
             * Copies the 16 floats of one matrix starting at offset, so later changes to the
             * caller's array do not alter the record.
             */
            @JvmStatic @Implementation fun glUniformMatrix4fv(l: Int, count: Int, transpose: Boolean, v: FloatArray, offset: Int) { set += names[l] to v.copyOfRange(offset, offset + 16) }
        }
    }

    /** Records the 3D colour cubes uploaded: side and values. */
    @Implements(GLES30::class)
    class RecordingGl3 {
        companion object {
            /**
             * Each entry pairs a cube's width, its side, with a copy of its values.
             */
            val cubes = ArrayList<Pair<Int, FloatArray>>()
            @JvmStatic @Implementation fun glTexImage3D(target: Int, level: Int, internal: Int, w: Int, h: Int, d: Int, border: Int, format: Int, type: Int, pixels: Buffer) {
                // duplicate reads through its own position, so the caller's buffer position is
                // left untouched.
                val f = (pixels as FloatBuffer).duplicate()
                cubes += w to FloatArray(f.remaining()).also { f.get(it) }
            }
        }
    }

    /** An imported 4000×3000 photo, styled as the camera screen's import does, then as the editor previews it. */
    @Test
    fun importedPhotoStyledToCropAndSize() {
        Catalogue.load(app)
        val m = AppModel(app)
        val file = File(app.cacheDir, "big.jpg")
        file.outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val imported = m.repo.importOriginal(Uri.fromFile(file))
        // A 16:9 crop on a 4000×3000 import keeps the width: 4000 / (16/9) = 2250.
        m.crop.value = Crop(16f / 9f)
        // acceptWork styles the photo and moves the app to review.
        runBlocking { m.acceptWork(imported.bitmap, imported.bytes, null) }
        val styled = m.styled.value!!
        assertEquals(4000 to 2250, styled.width to styled.height)
        assertEquals("review", m.screen.value)

        // The preview is limited to 900 px on its long side; at aspect .75 that is 675×900.
        val preview = runBlocking { PhotoRenderer.render(imported.bitmap, m.recipe.value, Crop(.75f, 90), 900) }
        assertEquals(675 to 900, preview.width to preview.height)
        // Styling and preview leave the imported full-size bitmap unchanged.
        assertEquals(4000, imported.bitmap.width)
    }

    /** Every uniform the shader declares is set on each draw, from the recipe drawn and the catalogue. */
    @Test
    @Config(shadows = [RecordingGl::class, RecordingGl3::class])
    fun lookDrawSetsTheRecipesUniforms() {
        Catalogue.load(app)
        // The shadows' lists are static, so they are cleared before this test's draw.
        RecordingGl.names.clear(); RecordingGl.set.clear(); RecordingGl3.cubes.clear()
        val character = Catalogue.characters.first { it.id == "street-rf" }
        val grade = Grade(2, List(24) { it / 24f })
        val recipe = Recipe(lookID = "thin-air", era = 1996, amount = .8f, camera = CameraStyle(character.id, .6f),
            texture = Texture.preset("Pushed 800"), misclick = Misclick(true, .5f, 1, "flashBloom"), grade = grade)
        val look = GlLook(false).apply { create() }
        look.draw(5, recipe, 400, 300, GlLook.identityMatrix())

        // Takes the last word before ";" in each uniform declaration of both shaders, so any
        // declared uniform left unset fails the next check.
        val declared = Regex("uniform\\s+(?:\\w+\\s+)+(\\w+)\\s*;").findAll(LookShader.vertex + LookShader.fragment(false)).map { it.groupValues[1] }.toSet()
        assertEquals(declared, RecordingGl.set.map { it.first }.toSet())
        val u = RecordingGl.set.toMap()
        val thinAir = Catalogue.palettes.first { it.id == "thin-air" }
        // Palette values are blended by amount .8: warmth scales directly, while saturation and
        // contrast move from 1, e.g. saturation 1.25 gives 1.2.
        assertArrayEquals(floatArrayOf(thinAir.warmth * .8f, 1f + (thinAir.saturation - 1f) * .8f, 1f + (thinAir.contrast - 1f) * .8f, .8f), u["colour"], 1e-6f)
        assertArrayEquals(floatArrayOf(1996f, .9f, .9f, .8f), u["era"], 1e-6f)
        assertArrayEquals(floatArrayOf(.57f * .25f, 2.1f, .25f, 0f), u["textureInfo"], 1e-6f)
        assertArrayEquals(floatArrayOf(9f, .5f, 0f, 2f), u["damage"], 0f)
        assertArrayEquals(floatArrayOf(.6f, 1f, 2f), floatArrayOf(u["characterAmount"]!![0], u["hasGrade"]!![0], u["gradeN"]!![0]), 0f)
        // One pixel step in texture units: 1/400 across and 1/300 down.
        assertArrayEquals(floatArrayOf(1f / 400, 1f / 300), u["pixel"], 0f)
        // Flash bloom draws the highlight pass first, then the look.
        assertEquals(listOf(1f, 0f), RecordingGl.set.filter { it.first == "highlightPass" }.map { it.second[0] })
        // The character's 33-sided cube is uploaded first, then the side-2 grade.
        assertEquals(listOf(33, 2), RecordingGl3.cubes.map { it.first })
        assertArrayEquals(CharacterCube.table(character), RecordingGl3.cubes[0].second, 0f)
        assertArrayEquals(grade.floats(), RecordingGl3.cubes[1].second, 0f)

        // The next recipe's values replace them: no character, grade or misclick; the year's grain.
        RecordingGl.set.clear()
        // Drawing the same look with a default Recipe must reset every value the first draw set.
        look.draw(5, Recipe(), 400, 300, GlLook.identityMatrix())
        val plain = RecordingGl.set.toMap()
        assertArrayEquals(floatArrayOf(0f, 0f), floatArrayOf(plain["characterAmount"]!![0], plain["hasGrade"]!![0]), 0f)
        assertEquals(0f, plain["damage"]!![1])
        // With no texture chosen, grain comes from the year, here .05 scaled by .25.
        assertEquals(.05f * .25f, plain["textureInfo"]!![0], 1e-6f)
        assertEquals(listOf(0f), RecordingGl.set.filter { it.first == "highlightPass" }.map { it.second[0] })
        // No new cube is uploaded for a recipe with no character or grade.
        assertEquals(2, RecordingGl3.cubes.size)
        look.close()
    }

    /** The burst's best frame is the sharpest of those the engine keeps; Burst reviews and keeps it unstyled; once cleared there is none. */
    @Test
    fun burstBestFrame() {
        Catalogue.load(app)
        val m = AppModel(app)
        val engine = m.engine
        @Suppress("UNCHECKED_CAST")
        val frames = CameraEngine::class.java.getDeclaredField("frames").apply { isAccessible = true }.get(engine) as FrameBuffer<ByteArray>
        // sharpness is private, so it is called by reflection to score test frames exactly as the
        // engine scores its own.
        val sharpness = CameraEngine::class.java.getDeclaredMethod("sharpness", Bitmap::class.java).apply { isAccessible = true }
        // A frame as the engine keeps one: its sharpness and its JPEG.
        fun frame(age: Long, pixel: (Int) -> Int): TimedFrame<ByteArray> {
            // Each column takes one colour from pixel(x), so the bitmap is vertical stripes of 48
            // columns over 64 rows.
            val b = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888)
            for (y in 0 until 64) for (x in 0 until 48) b.setPixel(x, y, pixel(x))
            val jpeg = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
            // The timestamp is age milliseconds in the past, which decides whether the frame is
            // still recent enough to count.
            return TimedFrame(SystemClock.elapsedRealtime() - age, sharpness.invoke(engine, b) as Double, jpeg)
        }
        // Alternating single columns give the most edges, coarse four-column bands fewer, and flat
        // grey none.
        val fine = { x: Int -> if (x % 2 == 0) Color.BLACK else Color.WHITE }
        val coarse = { x: Int -> if (x % 8 < 4) Color.BLACK else Color.WHITE }
        val flat = { _: Int -> Color.GRAY }
        // Shows which frame came back: coarse stripes are dark at x 1 and light at x 5.
        fun isCoarse(b: Bitmap) = Color.red(b.getPixel(1, 30)) < 60 && Color.red(b.getPixel(5, 30)) > 200

        frames.add(frame(2_500, fine)) // sharpest, but too old
        frames.add(frame(300, flat))
        frames.add(frame(200, coarse))
        frames.add(frame(100) { x -> Color.rgb(x * 5, x * 5, x * 5) })
        // The fine frame is past the cutoff, so the coarse frame beats the flat one and the
        // gradient.
        assertTrue(isCoarse(engine.bestBurst()!!))
        // Burst, as the shutter presses it: the review's master is that frame unstyled, and Keep files it.
        engine.state.value = engine.state.value.copy(ready = true)
        m.capture(burst = true)
        // Settles up to 100 times until the screen is review and no work is busy.
        repeat(100) { if (m.screen.value != "review" || m.busy.value) settle(1) }
        assertTrue(isCoarse(m.master.value!!))
        // The review's styled image keeps the frame's 48×64 size.
        assertEquals(48 to 64, m.styled.value!!.width to m.styled.value!!.height)
        runBlocking { m.keepWork() }
        // Keep writes the unstyled coarse frame as the shot's original.
        assertTrue(isCoarse(BitmapFactory.decodeFile(m.repo.original(m.current.value!!).path)))

        // Twelve newer frames push it out.
        repeat(12) { frames.add(frame(0, flat)) }
        assertTrue(!isCoarse(engine.bestBurst()!!))

        // Entering burst mode clears the buffer, as the camera screen does.
        engine.burstMode = true
        // Setting burstMode empties the buffer, so no frame is left to choose.
        assertNull(engine.bestBurst())
        m.capture(burst = true)
        repeat(100) { if (m.busy.value) settle(1) }
        // A burst with an empty buffer only reports that it is warming up.
        assertEquals("The burst buffer is warming up. Try again in a moment.", m.message.value)
    }
}
