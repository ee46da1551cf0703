/*
 * Supplies photo prompts with a per-theme tip, and a daily reference image taken from the
 * Wikimedia Commons picture of the day. daily first reads a JSON cache in the app's cache
 * directory and returns it if under a day old. Otherwise it queries the Commons API through get,
 * checks the result's hosts and metadata, saves the thumbnail and the new JSON, and returns the
 * Reference. Any failure on that path falls back to the older cache or null.
 */
package com.lanlalor.kachik

import android.content.Context
import android.text.Html
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Sparks {
    val prompts = listOf(
        Spark("Chase a reflection", "lake-hush", 2026, "Reflection"),
        Spark("Let one colour lead", "marigold", 2026, "Colour"),
        Spark("Make motion messy", "chowk", 2009, "Motion"),
        Spark("Get close to texture", "sandstone", 1996, "Texture"),
        Spark("Find a sharp shadow", "stepwell", 2026, "Contrast"),
        Spark("Keep the night alive", "old-city", 2019, "Night")
    )

    /**
     * Only the first five themes have their own tip; "Night" and any other theme get the
     * after-dark tip.
     */
    fun hint(theme: String) = when (theme) {
        "Reflection" -> "Try water, glass or polished metal."
        "Colour" -> "Pick a colour. Build the frame around it."
        "Motion" -> "Follow your subject. Let the edges drift."
        "Texture" -> "Find stone, fabric or an imperfect surface."
        "Contrast" -> "Let light split your frame."
        else -> "Frame one bright detail after dark."
    }

    /**
     * Flag 0 is the legacy mode, so tags are stripped and entities decoded before trimming and
     * capping at 400 characters.
     */
    private fun clean(value: String) =
        Html.fromHtml(value, 0).toString().trim().take(400)

    private fun get(url: String): ByteArray {
        // A non-https URL throws here, before any connection is opened.
        require(url.startsWith("https://"))
        val c = (URL(url).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            setRequestProperty("User-Agent", "KachikAndroid/1.0 (https://app.example; support@app.example)")
        }
        return try {
            // Any status other than 200 throws, and the finally block disconnects on success and
            // failure alike.
            check(c.responseCode == HttpURLConnection.HTTP_OK)
            c.inputStream.use { it.readLimited(10_000_000) }
        } finally { c.disconnect() }
    }

    private fun meta(m: JsonObject, key: String) =
        clean(m[key]?.jsonObject?.get("value")?.jsonPrimitive?.content.orEmpty())

    /**
     * Runs on the IO dispatcher because both file and network calls block.
     */
    suspend fun daily(context: Context): Reference? = withContext(Dispatchers.IO) {
        val cacheFile = File(context.cacheDir, "spark-reference.json")
        // A missing or unparsable cache file yields null instead of failing.
        val cached = runCatching { Codec.json.decodeFromString<Reference>(cacheFile.readText()) }.getOrNull()
        // This one timestamp drives both age checks and becomes cachedAt, so a fresh reference
        // counts as zero milliseconds old.
        val now = System.currentTimeMillis()
        // A cached reference younger than a day is used without a network request.
        if (cached != null && now - cached.cachedAt < 24 * 60 * 60 * 1000) return@withContext cached
        runCatching {
            // Uses the UTC date, so the template name, for example Template:Potd/2026-03-05, does
            // not depend on the device time zone.
            val day = LocalDate.now(ZoneOffset.UTC).toString()
            val endpoint = "https://commons.wikimedia.org/w/api.php?action=query&generator=images" +
                "&titles=Template:Potd/$day&prop=imageinfo&iiprop=url%7Cextmetadata&iiurlwidth=640&format=json"
            // The template can list several images; the first page whose first imageinfo has a
            // thumburl is used, and none throws.
            val page = Codec.json.parseToJsonElement(get(endpoint).toString(Charsets.UTF_8))
                .jsonObject["query"]!!.jsonObject["pages"]!!.jsonObject.values
                .first { it.jsonObject["imageinfo"]?.jsonArray?.firstOrNull()?.jsonObject?.get("thumburl") != null }.jsonObject
            val info = page["imageinfo"]!!.jsonArray[0].jsonObject
            val m = info["extmetadata"]!!.jsonObject
            val source = info["descriptionurl"]!!.jsonPrimitive.content
            val image = info["thumburl"]!!.jsonPrimitive.content
            // Both URLs must be on the expected Wikimedia hosts, or this run fails.
            require(URL(source).host == "commons.wikimedia.org" && URL(image).host == "upload.wikimedia.org")
            require(meta(m, "LicenseShortName").isNotBlank() && meta(m, "Artist").isNotBlank())
            Reference(
                day,
                page["title"]!!.jsonPrimitive.content.removePrefix("File:"),
                image,
                source,
                meta(m, "Artist"),
                meta(m, "LicenseShortName"),
                meta(m, "LicenseUrl"),
                now
            ).also { value ->
                File(context.cacheDir, "spark-reference.jpg").writeBytes(get(image))
                // The JSON is written only after the image download succeeds, so a failed download
                // leaves the previous cache in place.
                cacheFile.writeText(Codec.json.encodeToString(value))
            }
        }
            // On failure, fall back to a cached reference up to a week old.
            .recover { if (cached != null && now - cached.cachedAt < 7 * 24 * 60 * 60 * 1000) cached else null }
            .getOrNull()
    }
}
