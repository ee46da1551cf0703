package com.lanlalor.kachik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the files the sharing screen built; a clip share holds the video file alone. */
suspend fun saveToPhotos(m: AppModel, files: List<File>) = SaveToPhotosAction(m, m.shareFrom == "video", files).save()

private class SaveToPhotosAction(
    private val model: AppModel,
    private val video: Boolean,
    private val files: List<File>
) {
    suspend fun save() {
        files.forEach {
            // Each file is exported on the IO dispatcher, one at a time.
            withContext(Dispatchers.IO) { model.repo.exportMedia(it, video) }
        }
        // Set only after every export returns; a throwing export stops later files.
        model.message.value = "Saved to Photos."
    }
}
