/*
 * Keeps the app's photos, videos, saved recipes and share layouts in private storage, and exposes
 * each list as a MutableStateFlow. Every change rewrites the whole list as JSON through atomic()
 * and only then sets the flow, so the flow never runs ahead of what is on disk; the mutators are
 * @Synchronized so two read-modify-write cycles cannot interleave. Each shot's files are named
 * from its id, and the keep methods write those files before calling append(), so the index only
 * lists shots whose files were written. Images are decoded through ImageDecoder into software sRGB
 * bitmaps, exports go through MediaStore pending rows, and composePhoto draws framed share images
 * into the cache share folder that init prunes.
 */
package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class Repository(val context: Context) {

    val prefs = context.getSharedPreferences("kachik", Context.MODE_PRIVATE)

    init {
        // Shared copies older than a week are cleared on start.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        // listFiles() returns null when the share folder does not exist yet, which the safe calls
        // turn into a no-op; the cutoff is now minus 604,800,000 ms.
        File(context.cacheDir, "share").listFiles()
            ?.filter { it.isFile && it.lastModified() < cutoff }
            ?.forEach { it.delete() }
    }

    private val root = File(context.filesDir, "roll").apply { mkdirs() }

    /**
     * These flows read root, so root must be declared above them; a missing or corrupt JSON file
     * starts the list empty instead of failing construction.
     */
    private val _shots = MutableStateFlow(read(File(root, "index.json"), emptyList<Shot>()))
    val shots = _shots

    private val _recipes = MutableStateFlow(read(File(context.filesDir, "recipes.json"), emptyList<Recipe>()))
    val recipes = _recipes

    private val _layouts = MutableStateFlow(read(File(context.filesDir, "layouts.json"), emptyList<ShareLayout>()))
    val layouts = _layouts

    /** Reads a JSON file, falling back to [default] when it is missing or unreadable. */
    private inline fun <reified T> read(file: File, default: T): T =
        runCatching { Codec.json.decodeFromString<T>(file.readText()) }.getOrDefault(default)

    /**
     * The text goes to a sibling .tmp file that is then renamed over the target, so the real file
     * holds either the old or the new list; a failed rename throws, which stops the caller before
     * it updates its flow.
     */
    private fun atomic(file: File, text: String) {
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(text)
        if (!temp.renameTo(file)) error("Could not save local data.")
    }

    @Synchronized
    fun saveRecipe(recipe: Recipe) {
        // Names are trimmed and cut to 30 characters, and an all-space name becomes "My style".
        val clean = recipe.copy(name = recipe.name.trim().take(30).ifBlank { "My style" })
        // Runs before anything is written, so if it throws, the file and the flow keep the old
        // list.
        clean.validate(Catalogue.palettes.map { it.id }.toSet(), Catalogue.characters.map { it.id }.toSet())
        // Name is the key: a recipe with the same name is removed and the new one goes to the end.
        val next = _recipes.value.filterNot { it.name == clean.name } + clean
        atomic(File(context.filesDir, "recipes.json"), Codec.json.encodeToString(next))
        _recipes.value = next
    }

    @Synchronized
    fun deleteRecipe(recipe: Recipe) {
        // List minus drops the first equal element; an absent recipe leaves the list unchanged,
        // but it is still rewritten.
        val next = _recipes.value - recipe
        atomic(File(context.filesDir, "recipes.json"), Codec.json.encodeToString(next))
        _recipes.value = next
    }

    @Synchronized
    fun deleteLayout(layout: ShareLayout) {
        val next = _layouts.value - layout
        atomic(File(context.filesDir, "layouts.json"), Codec.json.encodeToString(next))
        _layouts.value = next
    }

    @Synchronized
    fun saveLayout(layout: ShareLayout) {
        // Re-saving a name moves it to the end, and only the last 12 are kept, so saving a 13th
        // new name drops the oldest.
        val next = (_layouts.value.filterNot { it.name == layout.name } + layout).takeLast(12)
        atomic(File(context.filesDir, "layouts.json"), Codec.json.encodeToString(next))
        _layouts.value = next
    }

    /** The unstyled original image or video. */
    fun original(shot: Shot) = File(root, "${shot.id}.${if (shot.video) "mp4" else shot.sourceExtension}")

    /** The styled JPEG. */
    fun rendered(shot: Shot) = File(root, "${shot.id}-look.jpg")

    /** The DNG kept beside the JPEG when a RAW file was captured. */
    fun raw(shot: Shot) = File(root, "${shot.id}.dng")

    /**
     * Decodes to a size from fitSize against maxEdge, in CPU memory and sRGB, so the pixels can be
     * read and drawn on a software Canvas.
     */
    fun bitmap(file: File, maxEdge: Int = 2048): Bitmap = ImageDecoder.decodeBitmap(
        ImageDecoder.createSource(file),
    ) { decoder, info, _ ->
        val (w, h) = fitSize(info.size.width, info.size.height, maxEdge)
        decoder.setTargetSize(w, h)
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB))
    }

    /**
     * Keeps the raw bytes beside the decoded bitmap so the original can be stored byte for byte by
     * keepJpeg.
     */
    data class Imported(
        val bitmap: Bitmap,
        val bytes: ByteArray,
        val extension: String,
        val capturedAt: Long,
    )

    fun importOriginal(uri: Uri): Imported {
        /**
         * The cap passed to readLimited is 64 shl 20 = 67,108,864 bytes; a null stream becomes an
         * error.
         */
        val bytes = context.contentResolver.openInputStream(uri)?.use {
            it.readLimited(64 shl 20)
        } ?: error("This image could not be opened.")
        /**
         * These extensions are exactly the set keepJpeg accepts; HEIF is stored as heic, and an
         * unknown or null type falls back to jpg.
         */
        val extension = when (context.contentResolver.getType(uri)) {
            "image/png" -> "png"; "image/webp" -> "webp"; "image/heic" -> "heic"
            "image/heif" -> "heic"; "image/avif" -> "avif"; else -> "jpg"
        }
        /**
         * Tries the original-capture EXIF time with its offset first, then the plain DateTime with
         * its offset; any exception gives null.
         */
        val exifDate = runCatching {
            val exif = ExifInterface(bytes.inputStream())
            CaptureDate.parse(
                exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
                exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL),
            ) ?: CaptureDate.parse(
                exif.getAttribute(ExifInterface.TAG_DATETIME),
                exif.getAttribute(ExifInterface.TAG_OFFSET_TIME),
            )
        }.getOrNull()
        /**
         * MediaStore's DATE_TAKEN is used only when the row exists, is not null and is above zero.
         */
        val providerDate = runCatching {
            context.contentResolver.query(
                uri, arrayOf(MediaStore.Images.Media.DATE_TAKEN), null, null, null,
            )?.use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0)) null
                else cursor.getLong(0).takeIf { it > 0L }
            }
        }.getOrNull()
        /**
         * The capture time falls back from EXIF to the provider date to the current time.
         */
        return Imported(
            bitmap = decode(bytes), bytes = bytes,
            extension = extension,
            capturedAt = exifDate ?: providerDate ?: System.currentTimeMillis(),
        )
    }

    /**
     * Unlike importOriginal this decodes straight from the Uri at up to 4096 and keeps no bytes.
     */
    @Throws(IOException::class)
    fun importImage(uri: Uri): Bitmap = ImageDecoder.decodeBitmap(
        ImageDecoder.createSource(context.contentResolver, uri),
    ) { decoder, info, _ ->
        val (w, h) = fitSize(info.size.width, info.size.height, 4096)
        decoder.setTargetSize(w, h)
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB))
    }

    fun decode(bytes: ByteArray, maxEdge: Int = 4096): Bitmap = ImageDecoder.decodeBitmap(
        ImageDecoder.createSource(java.nio.ByteBuffer.wrap(bytes)),
    ) { d, info, _ ->
        val (w, h) = fitSize(info.size.width, info.size.height, maxEdge)
        d.setTargetSize(w, h)
        d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        d.setTargetColorSpace(android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB))
    }

    /**
     * Re-encodes the master as JPEG at quality 97 for the original and the styled image at 95; a
     * false return from compress becomes an IllegalStateException.
     */
    @Synchronized
    fun keep(
        master: Bitmap, styled: Bitmap, recipe: Recipe, crop: Crop, rawFile: File? = null,
        capturedAt: Long = System.currentTimeMillis(),
    ): Shot {
        val shot = Shot(
            id = UUID.randomUUID().toString(),
            date = capturedAt,
            recipe = recipe,
            crop = crop,
            raw = rawFile != null,
        )
        val written = mutableListOf<File>()
        try {
            // Each file is recorded before its stream opens, so a half-written file is also
            // removed on failure.
            original(shot).also(written::add).outputStream().use {
                check(master.compress(Bitmap.CompressFormat.JPEG, 97, it)) { "Check failed." }
            }
            rendered(shot).also(written::add).outputStream().use {
                check(styled.compress(Bitmap.CompressFormat.JPEG, 95, it)) { "Check failed." }
            }
            if (rawFile != null) {
                val finalRaw = raw(shot).also(written::add)
                rawFile.copyTo(finalRaw)
            }
            // The index is updated last, so a failure in any write leaves no index entry for the
            // deleted files.
            append(shot)
            return shot
        } catch (error: Exception) {
            written.forEach(File::delete)
            throw error
        }
    }

    @Synchronized
    fun keepJpeg(
        bytes: ByteArray, styled: Bitmap, recipe: Recipe, crop: Crop, rawFile: File? = null,
        sourceExtension: String = "jpg", capturedAt: Long = System.currentTimeMillis(),
    ): Shot {
        // Limits the stored extension to the values importOriginal can produce.
        require(sourceExtension in setOf("jpg", "png", "heic", "webp", "avif"))
        val shot = Shot(UUID.randomUUID().toString(), capturedAt, recipe, crop, raw = rawFile != null,
            sourceExtension = sourceExtension)
        try {
            original(shot).writeBytes(bytes)
            rendered(shot).outputStream().use {
                check(styled.compress(Bitmap.CompressFormat.JPEG, 95, it)) { "Check failed." }
            }
            rawFile?.copyTo(raw(shot))
            append(shot)
            return shot
        } catch (error: Exception) {
            // Deletes all three paths whether or not they were created; deleting a missing file
            // just returns false.
            original(shot).delete(); rendered(shot).delete(); raw(shot).delete(); throw error
        }
    }

    @Synchronized
    fun keepVideo(file: File, recipe: Recipe): Shot {
        // Duration is in milliseconds, and missing metadata gives 0.
        val duration = MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            } finally { release() }
        }
        // Videos use the current time and a fixed 9:16 crop.
        val shot = Shot(UUID.randomUUID().toString(), System.currentTimeMillis(), recipe,
            Crop(9f / 16f), video = true, duration = duration)
        file.copyTo(original(shot))
        MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                // The first frame becomes the rendered thumbnail; if no frame comes back, the shot
                // is still added, with no rendered file.
                getFrameAtTime(0)?.let { frame ->
                    rendered(shot).outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    frame.recycle()
                }
                append(shot)
                return shot
            } catch (error: Exception) {
                original(shot).delete(); rendered(shot).delete(); throw error
            } finally { release() }
        }
    }

    /**
     * New shots go to the front, so the index is newest first; only the synchronized keep methods
     * call this.
     */
    private fun append(shot: Shot) {
        val next = listOf(shot) + _shots.value
        atomic(File(root, "index.json"), Codec.json.encodeToString(next))
        _shots.value = next
    }

    @Synchronized
    fun delete(shot: Shot) {
        // The index is rewritten before the files are removed, so if that write fails the shot
        // stays listed with its files intact.
        val next = _shots.value - shot
        atomic(File(root, "index.json"), Codec.json.encodeToString(next))
        _shots.value = next
        original(shot).delete(); rendered(shot).delete()
        raw(shot).delete()
    }

    /**
     * FileProvider serves the copy under the "<package>.files" authority; files already in the
     * share folder, such as composePhoto output, are not copied again.
     */
    fun shareUri(file: File): Uri {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val target = File(dir, file.name)
        if (file.absolutePath != target.absolutePath) file.copyTo(target, overwrite = true)
        return androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.files", target,
        )
    }

    /**
     * IS_PENDING 1 hides the new row until the bytes are copied, and setting it to 0 publishes it;
     * on any failure the row is deleted.
     */
    fun exportMedia(file: File, video: Boolean = false): Uri {
        val values = android.content.ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Kachik-${System.currentTimeMillis()}.${if (video) "mp4" else "jpg"}")
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Kachik" else "Pictures/Kachik")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(
            if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values,
        ) ?: error("Could not create a photo.")
        try {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            resolver.update(uri, android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)
            return uri
        } catch (error: Exception) {
            resolver.delete(uri, null, null); throw error
        }
    }

    /**
     * Only shots with a kept DNG can be exported; the display name is built from the shot id.
     */
    fun exportRaw(shot: Shot): Uri {
        require(shot.raw)
        val values = android.content.ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Kachik-${shot.id}.dng")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/x-adobe-dng")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Kachik")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("Could not export RAW")
        try {
            resolver.openOutputStream(uri)!!.use { out -> raw(shot).inputStream().use { it.copyTo(out) } }
            resolver.update(uri, android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)
            return uri
        } catch (error: Exception) {
            resolver.delete(uri, null, null); throw error
        }
    }

    /**
     * The format picks the aspect ratio, and any other format keeps the source's own ratio.
     */
    fun composePhoto(source: android.graphics.Bitmap, layout: ShareLayout, words: String, date: Long): File {
        val ratio = when (layout.format) {
            "Square" -> 1f; "Portrait" -> 4f / 5f; "Landscape" -> 16f / 9f; "Story" -> 9f / 16f
            else -> source.width.toFloat() / source.height
        }
        val edge = when (layout.quality) {
            "Full size" -> minOf(8192, maxOf(source.width, source.height))
            "Small file" -> 960
            else -> when (layout.format) { "Square" -> 1080; "Portrait" -> 1350; "Story" -> 1920; "Landscape" -> 1920; else -> 2048 }
        }
        // The edge is the longer side: Portrait gives ratio 0.8 and edge 1350, so 1080×1350;
        // Landscape gives 1920 by 1920/1.778 ≈ 1080.
        val width = if (ratio >= 1f) edge else (edge * ratio).toInt()
        val height = if (ratio >= 1f) (edge / ratio).toInt() else edge
        val bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(if (layout.paperColour) 0xfff4f1e8.toInt() else android.graphics.Color.WHITE)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG or android.graphics.Paint.FILTER_BITMAP_FLAG)
        // Framed layouts get a 6% margin and a footer of 18% (Instant) or 14% of height; for a
        // 1080 Square that makes the photo area 64.8 to 1015.2 across and 64.8 to 864 down.
        val margin = if (layout.type == "Photo") 0f else width * .06f
        val footer = if (layout.type == "Photo") 0f else height * if (layout.type == "Instant") .18f else .14f
        val photo = android.graphics.RectF(margin, margin, width - margin, height - margin - footer)
        // Photo fills the whole canvas with a crop to the same ratio, and the cropped copy is
        // recycled only when it is a new bitmap.
        if (layout.type == "Photo") {
            val cropped = cropBitmap(source, Crop(ratio))
            canvas.drawBitmap(cropped, null, photo, paint)
            if (cropped !== source) cropped.recycle()
        } else {
            // Framed layouts scale the whole source uniformly to fit the photo area and centre it,
            // leaving paper around it.
            val fit = minOf(photo.width() / source.width, photo.height() / source.height)
            val w = source.width * fit; val h = source.height * fit
            canvas.drawBitmap(source, null, android.graphics.RectF(photo.centerX() - w / 2, photo.centerY() - h / 2, photo.centerX() + w / 2, photo.centerY() + h / 2), paint)
        }
        paint.typeface = android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL)
        paint.textSize = width * .034f
        // White text with a shadow sits on the picture itself, and dark text sits on the paper.
        paint.color = if (layout.type == "Photo") android.graphics.Color.WHITE else 0xff131413.toInt()
        if (layout.type == "Photo") paint.setShadowLayer(3f, 0f, 1f, android.graphics.Color.BLACK)
        // Up to 100 characters, wrapped to 86% of the width over at most 3 lines, placed at 80% of
        // the height for Photo or inside the footer otherwise.
        if (words.isNotBlank()) {
            val layoutText = android.text.StaticLayout.Builder.obtain(words.take(100), 0,
                words.take(100).length, android.text.TextPaint(paint), (width * .86f).toInt())
                .setMaxLines(3).build()
            canvas.save(); canvas.translate(width * .07f, if (layout.type == "Photo") height * .8f else height - footer * .75f)
            layoutText.draw(canvas); canvas.restore()
        }
        paint.textSize = width * .026f
        // The pattern gives two-digit day, month and year, and '' prints a literal apostrophe
        // before the year; with both options off the stamp is empty and nothing shows.
        val stamp = (if (layout.watermark) "kachik ⚡  " else "") +
            (if (layout.stamp) SimpleDateFormat("dd MM ''yy", Locale.US).format(Date(date)) else "")
        canvas.drawText(stamp, width * .07f, height - width * .06f, paint)
        // nanoTime keeps names distinct, and the share folder lets shareUri skip the copy and lets
        // init clear old files.
        val output = File(context.cacheDir, "share/Kachik-${System.nanoTime()}.jpg").apply { parentFile!!.mkdirs() }
        output.outputStream().use {
            check(bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, if (layout.quality == "Small file") 85 else 95, it))
        }
        // The working bitmap is freed once the JPEG is written; callers only get the file.
        bitmap.recycle(); return output
    }
}
