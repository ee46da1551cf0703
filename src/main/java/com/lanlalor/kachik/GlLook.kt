/*
 * Renders a recipe's look in one or two draws of a full-screen quad with the same program. create
 * compiles and links LookShader, then reserves three textures and a framebuffer. draw turns the
 * recipe into uniforms and uploads the character and custom colour cubes only when they change.
 * For the bloom and smear designs, it first renders a half-size highlight texture. close deletes
 * the GL objects and resets the caches, so create can run again.
 */
package com.lanlalor.kachik

import android.graphics.Color
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.log2

/**
 * Draws a recipe's look with LookShader, from a camera texture ([external]) or a regular 2D
 * texture, into the framebuffer bound at the time. Create, draw and close it with its GL context
 * current.
 */
class GlLook(private val external: Boolean) {
    /**
     * This is 0 until create runs, and close sets it back to 0.
     */
    private var program = 0
    /**
     * Uniform and attribute locations share this one cache by name, so a uniform and an attribute
     * must never share a name. close clears it because locations belong to the linked program.
     */
    private val locations = HashMap<String, Int>()
    // Full-screen strip: position x, y and texture u, v. Scene (0, 0) is the top-left corner.
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .put(floatArrayOf(-1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f, -1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f))
    /**
     * The character cube is uploaded only when characterId changes, so switching back and forth
     * between characters re-uploads the cube on every switch.
     */
    private var characterLut = 0
    private var characterId: String? = null
    private var customLut = 0
    /**
     * Compared by reference in draw, so a new Grade object with the same contents still triggers a
     * re-upload.
     */
    private var grade: Grade? = null
    private var highlights = 0
    /**
     * highlightWidth and highlightHeight record the size currently allocated for the highlights
     * texture, and 0 means nothing is allocated yet.
     */
    private var highlightFrame = 0
    private var highlightWidth = 0
    private var highlightHeight = 0

    fun create() {
        val vertex = shader(GLES30.GL_VERTEX_SHADER, LookShader.vertex)
        val fragment = shader(GLES30.GL_FRAGMENT_SHADER, LookShader.fragment(external))
        program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vertex)
        GLES30.glAttachShader(program, fragment)
        GLES30.glLinkProgram(program)
        // The program keeps the compiled code; the shader objects are no longer needed.
        GLES30.glDeleteShader(vertex)
        GLES30.glDeleteShader(fragment)
        val linked = IntArray(1).also { GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, it, 0) }
        check(linked[0] != 0) { "Look shader: ${GLES30.glGetProgramInfoLog(program)}" }
        // These calls only reserve names. Storage is allocated later in draw: in cube for the two
        // colour cubes, and in highlightPass for the highlights texture.
        val ids = IntArray(3).also { GLES30.glGenTextures(3, it, 0) }
        characterLut = ids[0]; customLut = ids[1]; highlights = ids[2]
        highlightFrame = IntArray(1).also { GLES30.glGenFramebuffers(1, it, 0) }[0]
    }

    /**
     * Throws IllegalStateException carrying the compile log if compiling fails.
     */
    private fun shader(type: Int, source: String): Int {
        val id = GLES30.glCreateShader(type)
        GLES30.glShaderSource(id, source)
        GLES30.glCompileShader(id)
        val compiled = IntArray(1).also { GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, it, 0) }
        check(compiled[0] != 0) { "Look shader: ${GLES30.glGetShaderInfoLog(id)}" }
        return id
    }

    /**
     * Draws [texture] through [recipe] into a [width]×[height] viewport. [map] takes the quad's
     * texture coordinate to the texture's (uMap).
     */
    fun draw(texture: Int, recipe: Recipe, width: Int, height: Int, map: FloatArray) {
        // glUniform calls target the program in use, so this must come before every uniform set
        // below.
        GLES30.glUseProgram(program)
        // Colour: the palette pulled toward neutral by amount, then the user's tuning on top. A
        // lookID missing from the palettes is neutral.
        val palette = Catalogue.palettes.firstOrNull { it.id == recipe.lookID }
        val amount = recipe.amount
        val tuning = recipe.tuning
        // Warmth adds the tuning, while saturation and contrast multiply by it. Example: palette
        // saturation 1.4 at amount .5 gives 1 + .4 × .5 = 1.2, and tuning 1 keeps it at 1.2.
        val warmth = (palette?.warmth ?: 0f) * amount + tuning.warmth
        val saturation = (1f + ((palette?.saturation ?: 1f) - 1f) * amount) * tuning.saturation
        val contrast = (1f + ((palette?.contrast ?: 1f) - 1f) * amount) * tuning.contrast
        GLES30.glUniform4f(location("colour"), warmth, saturation, contrast, amount)
        // Bias: lift raises the blacks in the palette's own colour (scaled to its luminance, so a
        // grey lifts evenly), and tint moves along green–magenta as in CharacterCube.
        val hex = Color.parseColor(palette?.hex ?: "#FFFFFF")
        val r = Color.red(hex) / 255f; val g = Color.green(hex) / 255f; val b = Color.blue(hex) / 255f
        // The luminance floor of .05 caps the scale at 20×. Example: lift .02 on a grey of .5
        // gives luminance .5, so lift is .04, and each channel gets .5 × .04 = .02 before amount.
        val lift = (palette?.lift ?: 0f) / maxOf(.05f, .2126f * r + .7152f * g + .0722f * b)
        val tint = palette?.tint ?: 0f
        GLES30.glUniform4f(
            location("bias"),
            (r * lift + tint * .30f) * amount, (g * lift - tint * .50f) * amount, (b * lift + tint * .30f) * amount, 0f
        )
        // Era: year, fade as lost colour and contrast, and its soft edges.
        val era = Catalogue.years.first { it.year == recipe.era }
        // Example: fade .2 sends .8 for both the colour and contrast slots.
        GLES30.glUniform4f(location("era"), era.year.toFloat(), 1f - era.fade, 1f - era.fade, era.vignette)
        // Texture: "Year texture" takes the era's grain; the other fields are the recipe's own.
        val t = recipe.texture
        val grain = if (t.preset == "Year texture") era.grain else t.grain
        // Grain and noise reach the shader at a quarter of their stored values.
        GLES30.glUniform4f(location("textureInfo"), grain * .25f, t.size, t.softness, t.noise * .25f)
        GLES30.glUniform4f(location("noiseInfo"), t.chroma, t.shadows, t.variation.toFloat(), t.reduction)
        // Mono turns on once effective saturation falls to .01 or below, for example with
        // saturation 0 or an era fade of 1.
        GLES30.glUniform1f(location("mono"), if (saturation * (1f - era.fade) <= .01f) 1f else 0f)
        // Misclick: the design's gpu kind, strength (0 when off) and pattern as seed 1..3.
        val misclick = recipe.misclick
        val kind = MisclickDesigns.get(misclick.kind).gpu
        val strength = if (misclick.enabled) misclick.strength else 0f
        GLES30.glUniform4f(location("damage"), kind.toFloat(), strength, 0f, misclick.pattern + 1f)
        GLES30.glUniformMatrix4fv(location("uMap"), 1, false, map, 0)
        GLES30.glUniform2f(location("pixel"), 1f / width, 1f / height)
        // Character cube, 33 per side, mixed in by the camera strength.
        val character = Catalogue.characters.firstOrNull { it.id == recipe.camera.character && it.id != "off" }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, characterLut)
        // With no character the old cube stays in the texture but is weighted 0.
        if (character != null && character.id != characterId) {
            // This is 33 × 33 × 33 RGBA texels at half-float precision.
            cube(GLES30.GL_RGBA16F, GLES30.GL_RGBA, 33, CharacterCube.table(character))
            characterId = character.id
        }
        GLES30.glUniform1i(location("characterLut"), 2)
        GLES30.glUniform1f(location("characterAmount"), if (character != null) recipe.camera.strength else 0f)
        GLES30.glUniform1f(location("cubeN"), 33f)
        // The recipe's own colour cube, RGB, dimension per side.
        val custom = recipe.grade
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, customLut)
        // With no grade, hasGrade is 0 and gradeN falls back to 2, so the shader gets a defined
        // size even without a grade.
        if (custom != null && custom !== grade) {
            cube(GLES30.GL_RGB16F, GLES30.GL_RGB, custom.dimension, custom.floats())
            grade = custom
        }
        GLES30.glUniform1i(location("customLut"), 3)
        GLES30.glUniform1f(location("hasGrade"), if (custom != null) 1f else 0f)
        GLES30.glUniform1f(location("gradeN"), (custom?.dimension ?: 2).toFloat())
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // The texture target has to match the sampler type built by LookShader.fragment(external).
        GLES30.glBindTexture(if (external) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES30.GL_TEXTURE_2D, texture)
        GLES30.glUniform1i(location("image"), 0)
        // Unit 1 is always named here, but it only holds a texture when the highlight pass runs;
        // otherwise 0 is bound to it below.
        GLES30.glUniform1i(location("blurredHighlights"), 1)
        // The stride is 16 bytes (four floats). position(0) and position(2) point the same buffer
        // at x, y and at u, v, and the next draw resets position to 0.
        GLES30.glVertexAttribPointer(location("aPosition", attribute = true), 2, GLES30.GL_FLOAT, false, 16, quad.position(0))
        GLES30.glEnableVertexAttribArray(location("aPosition", attribute = true))
        GLES30.glVertexAttribPointer(location("aUv", attribute = true), 2, GLES30.GL_FLOAT, false, 16, quad.position(2))
        GLES30.glEnableVertexAttribArray(location("aUv", attribute = true))
        // Flash bloom (9) and finger smear (15) read the graded highlights, blurred. They are
        // drawn at half size, and reading from the mip level three below softens them further.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        // highlightPass draws with this program and the uniforms already set, so it has to run
        // after them and before the final draw. Example: 1080×1920 gives a 540×960 highlight
        // texture.
        if (strength > 0f && (kind == 9 || kind == 15)) {
            // maxOf keeps a 1-pixel-wide target at 1 instead of 0.
            highlightPass(maxOf(1, width / 2), maxOf(1, height / 2))
        } else {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        }
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glViewport(0, 0, width, height)
        // The same shader is told to draw the full image this time, not the highlights.
        GLES30.glUniform1f(location("highlightPass"), 0f)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /** Draws the highlights into their own texture, bound to unit 1 on return. */
    private fun highlightPass(width: Int, height: Int) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, highlights)
        // Storage and sampling parameters are set again only when the size changes; the same size
        // reuses them.
        if (width != highlightWidth || height != highlightHeight) {
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR_MIPMAP_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
            // Sampling starts at this base level. Example: 540×960 gives log2(960) ≈ 9.9, so 9,
            // capped at 3; a 4×4 texture gives 2.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_BASE_LEVEL, minOf(3, log2(maxOf(width, height).toFloat()).toInt()))
            highlightWidth = width; highlightHeight = height
        }
        // Unit 1 is active here, so unbinding keeps the texture from being sampled while it is
        // also the render target.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, highlightFrame)
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, highlights, 0)
        GLES30.glViewport(0, 0, width, height)
        GLES30.glUniform1f(location("highlightPass"), 1f)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        // Afterwards framebuffer 0 is bound, so the main draw targets the default framebuffer.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, highlights)
        // Mip levels are built only after drawing, so the levels at and below the base level hold
        // the new highlights.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D)
    }

    /** Uploads a colour cube, red fastest, to the 3D texture bound on the active unit. */
    private fun cube(internalFormat: Int, format: Int, n: Int, values: FloatArray) {
        // values must hold n³ texels, with 4 floats each for RGBA or 3 for RGB; put moves the
        // position forward, so it is reset to 0 before the upload.
        val data = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(values)
        data.position(0)
        GLES30.glTexImage3D(GLES30.GL_TEXTURE_3D, 0, internalFormat, n, n, n, 0, format, GLES30.GL_FLOAT, data)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D, GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE)
    }

    /**
     * A missing name caches -1, and GL ignores glUniform calls at location -1.
     */
    private fun location(name: String, attribute: Boolean = false): Int = locations.getOrPut(name) {
        if (attribute) GLES30.glGetAttribLocation(program, name) else GLES30.glGetUniformLocation(program, name)
    }

    /**
     * Needs the same context current; resetting the caches forces fresh uploads after a new
     * create.
     */
    fun close() {
        GLES30.glDeleteProgram(program)
        GLES30.glDeleteTextures(3, intArrayOf(characterLut, customLut, highlights), 0)
        GLES30.glDeleteFramebuffers(1, intArrayOf(highlightFrame), 0)
        program = 0; characterId = null; grade = null; highlightWidth = 0; highlightHeight = 0
        locations.clear()
    }

    companion object {
        /**
         * Passed as map, it leaves the quad's texture coordinates unchanged.
         */
        fun identityMatrix(): FloatArray = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    }
}
