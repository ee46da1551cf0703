/*
 * Checks the catalogue's contents, recipes saved and deleted on disk, the recipe link and JSON
 * codec with its refusals, and how an imported photo gets its capture time. Only the first test
 * launches MainActivity, with a VIEW intent; the others build AppModel or Repository directly.
 * These load the catalogue first, since decoding checks recipe ids against it. Persistence is
 * checked by building a new Repository and reading back what an earlier one wrote.
 */
package com.lanlalor.kachik

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Issue 3: the catalogue, recipes kept and shared, and what is refused. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModelTest {
    /**
     * A getter, so each use asks ApplicationProvider for the current test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** A recipe with every part moved off its default. */
    private val dusk = Recipe(
        name = "Dusk walk", lookID = "old-city", era = 1998, tuning = Tuning(.1f, 1.2f, .9f), amount = .7f,
        misclick = Misclick(true, .4f, 2, "lightLeak"), camera = CameraStyle("slide-film", .5f),
        texture = Texture.preset("Fine 100").copy(variation = 1), grade = Grade(2, List(24) { it / 24f })
    )

    /**
     * Builds a recipe link: the recipe's JSON, URL-safe Base64 without wraps or padding, after
     * "data=".
     */
    private fun link(r: Recipe) = "kachik://recipe/v1?data=" +
        Base64.encodeToString(Codec.json.encodeToString(r).toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** The app starts on a recipe link: the catalogue is loaded and the link opens in the editor; a bad link does not. */
    @Test
    fun startsWithCatalogueAndOpensLinks() {
        allowCamera()
        // setup carries the activity through create, start and resume with the link as its
        // starting intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link(dusk)))).setup()
        settle(10)
        val m = ViewModelProvider(controller.get())[AppModel::class.java]
        assertEquals(dusk, m.draft.value)
        assertEquals("editor", m.screen.value)
        // The summary names the camera style, the look and the era, e.g. "Slide Film · Old City +
        // 1998" for dusk.
        assertEquals("Slide Film · Old City + 1998", m.draft.value.summary())

        // A link whose data is not valid Base64 only sets a message; the draft opened earlier
        // stays as it was.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("kachik://recipe/v1?data=!!")))
        assertEquals("This recipe link could not be opened.", m.message.value)
        assertEquals(dusk, m.draft.value)

        // Every id the code names, the editor's collections and families, and data CharacterCube reads.
        val palettes = Catalogue.palettes.map { it.id }.toSet()
        assertTrue(palettes.containsAll(listOf("sandstone", "clean-light", "blue-hour", "thin-air", "lake-hush", "marigold", "chowk", "stepwell", "old-city")))
        assertTrue(Catalogue.palettes.map { it.collection }.toSet().containsAll(listOf("Places", "Everyday")))
        assertTrue(Catalogue.characters.map { it.family }.toSet().containsAll(listOf("Rangefinder", "Film", "Cinema", "Digital")))
        assertTrue(Catalogue.characters.any { it.id == "off" })
        for (c in Catalogue.characters) {
            assertTrue(c.id, c.preset in Catalogue.textures)
            // Each character's cube is a 33×33×33 table of four floats per cell: 143,748 values.
            assertEquals(33 * 33 * 33 * 4, CharacterCube.table(c).size)
        }
        // Every spot points at a look that exists in the palettes.
        assertTrue(Catalogue.spots.isNotEmpty() && Catalogue.spots.all { it.lookID in palettes })
    }

    /** A recipe saved, kept on disk, deleted again; and its link decodes to the same values. */
    @Test
    fun recipeSavedDeletedAndLinked() {
        Catalogue.load(app)
        val m = AppModel(app)
        // The padded name is saved trimmed, and the second save with the same name replaces the
        // first, leaving one recipe with amount .2.
        m.repo.saveRecipe(dusk.copy(name = "  Dusk walk  "))
        m.repo.saveRecipe(dusk.copy(amount = .2f))
        assertEquals(listOf(dusk.copy(amount = .2f)), m.repo.recipes.value)
        // A new Repository reads the same list back from disk.
        assertEquals(m.repo.recipes.value, Repository(app).recipes.value)
        m.repo.deleteRecipe(m.repo.recipes.value.single())
        assertEquals(emptyList<Recipe>(), Repository(app).recipes.value)

        assertEquals(dusk, Codec.decodeLink(link(dusk)))
    }

    /** Bad links, unknown ids and out-of-range dials are refused, with the code's own messages, and never saved. */
    @Test
    fun refusals() {
        Catalogue.load(app)
        val good = link(dusk)
        // Refused links: another scheme, another version, an extra query parameter, a trailing
        // escape, and data payloads of 2030 and 1900 characters.
        for (bad in listOf(good.replace("kachik:", "https:"), good.replace("/v1", "/v2"), "$good&x=1", "$good%2B",
            "kachik://recipe/v1?data=" + "A".repeat(2030), "kachik://recipe/v1?data=" + "A".repeat(1900))) {
            // The first 40 characters of the link label whichever case fails.
            assertThrows(bad.take(40), IllegalArgumentException::class.java) { Codec.decodeLink(bad) }
        }
        // A link with no data parameter fails with an IllegalStateException and its own message.
        assertEquals("Recipe data is missing.", assertThrows(IllegalStateException::class.java) { Codec.decodeLink("kachik://recipe/v1") }.message)

        // Encodes the recipe to JSON, decodes it again and returns the refusal's message.
        fun refused(r: Recipe) = assertThrows(IllegalArgumentException::class.java) { Codec.decode(Codec.json.encodeToString(r)) }.message
        // Unknown look or camera ids and an unlisted era fail a bare require, hence its default
        // message.
        assertEquals("Failed requirement.", refused(dusk.copy(lookID = "nowhere")))
        assertEquals("Failed requirement.", refused(dusk.copy(camera = CameraStyle("nobody"))))
        assertEquals("Failed requirement.", refused(dusk.copy(era = 2001)))
        assertEquals("This recipe version is not supported.", refused(dusk.copy(schema = 2)))
        // One value just out of range in each part: amount 1.01, warmth .3, texture size 3.5,
        // camera amount -.1.
        for (r in listOf(dusk.copy(amount = 1.01f), dusk.copy(tuning = Tuning(warmth = .3f)),
            dusk.copy(texture = dusk.texture.copy(size = 3.5f)), dusk.copy(camera = CameraStyle("off", -.1f)))) {
            assertEquals("Recipe contains an invalid adjustment.", refused(r))
        }
        // NaN is refused by validate itself, called here with explicit id sets.
        assertThrows(IllegalArgumentException::class.java) { dusk.copy(amount = Float.NaN).validate(setOf("old-city"), setOf("slide-film")) }
        // A side-3 cube needs more than 24 values, so the grade is refused as incomplete.
        assertEquals("The colour cube is incomplete.", refused(dusk.copy(grade = Grade(3, List(24) { 0f }))))
        // Range ends are allowed.
        Codec.decode(Codec.json.encodeToString(dusk.copy(amount = 0f, tuning = Tuning(-.25f, 1.5f, .8f))))

        val repo = Repository(app)
        // An invalid recipe throws on save and nothing reaches disk, as the new Repository shows.
        assertThrows(IllegalArgumentException::class.java) { repo.saveRecipe(dusk.copy(lookID = "nowhere")) }
        assertEquals(emptyList<Recipe>(), Repository(app).recipes.value)
    }

    /** An imported photo's capture time: EXIF original with offset, else EXIF DateTime (local time without a readable offset), else now. */
    @Test
    fun importedCaptureDates() {
        Catalogue.load(app)
        val repo = Repository(app)
        // Writes an 8×6 JPEG into the cache and sets the given EXIF tags on it; with no tags, the
        // file has no EXIF dates.
        fun photo(vararg tags: Pair<String, String>): Uri {
            val f = File.createTempFile("exif", ".jpg", app.cacheDir)
            f.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            if (tags.isNotEmpty()) ExifInterface(f.absolutePath).apply { tags.forEach { (k, v) -> setAttribute(k, v) }; saveAttributes() }
            return Uri.fromFile(f)
        }
        // The original time with its +05:30 offset wins over DateTime, which is set to a different
        // year.
        val offset = repo.importOriginal(photo(ExifInterface.TAG_DATETIME_ORIGINAL to "2024:03:05 10:20:30",
            ExifInterface.TAG_OFFSET_TIME_ORIGINAL to "+05:30", ExifInterface.TAG_DATETIME to "2001:01:01 00:00:00"))
        assertEquals(OffsetDateTime.parse("2024-03-05T10:20:30+05:30").toInstant().toEpochMilli(), offset.capturedAt)
        assertEquals("jpg", offset.extension)
        assertEquals(8, offset.bitmap.width)

        // An all-zero original time is skipped, so DateTime is read in the system zone because its
        // offset does not parse.
        val local = repo.importOriginal(photo(ExifInterface.TAG_DATETIME_ORIGINAL to "0000:00:00 00:00:00",
            ExifInterface.TAG_DATETIME to "2023:01:02 03:04:05", ExifInterface.TAG_OFFSET_TIME to "bogus"))
        assertEquals(LocalDateTime.of(2023, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), local.capturedAt)

        val before = System.currentTimeMillis()
        val none = repo.importOriginal(photo())
        // With no dates, the capture time falls between the timestamps taken around the import.
        assertTrue(none.capturedAt in before..System.currentTimeMillis())
    }
}
