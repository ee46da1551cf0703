package com.lanlalor.kachik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SaveToPhotosAction(
    private val model: AppModel,
    private val video: Boolean,
    private val selected: State<List<Shot>>,
    private val layoutState: MutableState<ShareLayout>,
    private val wordsState: MutableState<String>
) {
    suspend fun save() {
        files(video, model, selected, layoutState, wordsState).forEach {
            // Each file is exported on the IO dispatcher, one at a time.
            withContext(Dispatchers.IO) { model.repo.exportMedia(it, video) }
        }
        // Set only after every export returns; a throwing export stops later files.
        model.message.value = "Saved to Photos."
    }
}
