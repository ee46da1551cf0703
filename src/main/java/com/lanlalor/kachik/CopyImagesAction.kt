/*
 * Puts every given file on the clipboard as one clip of content URIs from the repository, then
 * posts a status message.
 */
package com.lanlalor.kachik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

/** Copies the files the sharing screen built to the clipboard, as one clip. */
suspend fun copyImages(context: Context, m: AppModel, files: List<File>) = CopyImagesAction(context, m, files).copy()

private class CopyImagesAction(
    private val context: Context,
    private val model: AppModel,
    private val fs: List<File>
) {
    suspend fun copy() {
        val uris = fs.map { model.repo.shareUri(it) }
        // Needs at least one file, since first() throws on an empty list; newUri uses the resolver
        // to fill in the clip's MIME types.
        val clip = ClipData.newUri(context.contentResolver, "Kachik photo", uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        model.message.value = "Images copied. Paste support depends on the receiving app."
    }
}
