package com.lanlalor.kachik

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Compresses a bitmap to PNG in the cache share folder, one new file per call.
 */
internal fun writeSignatureFile(context: Context, bitmap: Bitmap): File {
    val file = File(context.cacheDir, "share/Kachik-signature-${System.nanoTime()}.png")
    file.parentFile!!.mkdirs()
    // use closes the stream even if compression throws.
    file.outputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    }
    return file
}
