/*
 * Writes the bitmap to a PNG off the main thread, then shares it through a system chooser.
 */
package com.lanlalor.kachik

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareSignatureQr(model: AppModel, context: Context, bitmap: Bitmap) {
    val file = withContext(Dispatchers.IO) {
        writeSignatureFile(context, bitmap)
    }
    val uri = model.repo.shareUri(file)
    // The read-grant flag lets the chosen app open the URI.
    val intent = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Share recipe QR"))
}
