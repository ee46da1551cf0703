package com.lanlalor.kachik

import android.content.Context
import android.content.Intent
import java.io.File

/** Sends the files, in the given order, with the caption as text, through the share sheet. */
fun shareFiles(context: Context, m: AppModel, files: List<File>, caption: String) {
    val uris = files.map { m.repo.shareUri(it) }
    val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.first())
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    intent.setType(if (files.first().extension == "mp4") "video/mp4" else "image/jpeg")
        .putExtra(Intent.EXTRA_TEXT, caption)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Share"))
}
