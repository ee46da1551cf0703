package com.lanlalor.kachik

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class CopyImagesAction(
    private val context: Context,
    private val model: AppModel,
    private val video: Boolean,
    private val selected: State<List<Shot>>,
    private val layoutState: MutableState<ShareLayout>,
    private val wordsState: MutableState<String>
) {
    suspend fun copy() {
        val fs = files(video, model, selected, layoutState, wordsState)
        val uris = fs.map { model.repo.shareUri(it) }
        // first() throws on an empty list, so at least one file must be produced.
        val clip = ClipData.newUri(context.contentResolver, "Kachik photo", uris.first())
        // Remaining URIs become extra items, so one clip carries all images.
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
        model.message.value = "Images copied. Paste support depends on the receiving app."
    }
}
