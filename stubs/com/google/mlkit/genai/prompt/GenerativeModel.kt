/*
 * Stand-in for GenerativeModel of Google's ML Kit GenAI Prompt API, the client of the model run
 * by Android's on-device model service. Only checkStatus, download, generateContent and close
 * are kept. With no model to run, a reply is made from the prompt's own words: they are joined
 * again by following which word comes after which in the prompt, from a start the prompt chooses.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GenerativeModel internal constructor(private val service: OnDeviceModel) {
    private var closed = false

    /** 1 downloadable, 2 downloading, 3 available. */
    suspend fun checkStatus(): Int {
        check(!closed) { "The client is closed." }
        return service.status
    }

    /** Reports the download step by step; only a completed download makes the model available. */
    fun download(): Flow<DownloadStatus> = flow {
        check(!closed) { "The client is closed." }
        if (service.status == 3) {
            emit(DownloadStatus.DownloadCompleted)
            return@flow
        }
        service.status = 2
        var done = false
        try {
            emit(DownloadStatus.DownloadStarted(OnDeviceModel.SIZE))
            for (step in 1..OnDeviceModel.CHUNKS) {
                emit(DownloadStatus.DownloadProgress(OnDeviceModel.SIZE * step / OnDeviceModel.CHUNKS))
            }
            service.status = 3
            done = true
            emit(DownloadStatus.DownloadCompleted)
        } finally {
            // A download stopped part way leaves the model downloadable again.
            if (!done) service.status = 1
        }
    }

    suspend fun generateContent(prompt: String): GenerateContentResponse {
        check(!closed) { "The client is closed." }
        check(service.status == 3) { "The model is not downloaded." }
        return GenerateContentResponse(listOf(Candidate(reply(prompt))))
    }

    fun close() {
        closed = true
    }

    /**
     * Where the library asks the model, this reply is fixed per prompt: "Summarize: cats sleep."
     * starts after the colon at "cats", follows to "sleep." and returns "Cats sleep".
     */
    private fun reply(prompt: String): String {
        val words = prompt.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return ""
        // Each word's followers, in prompt order; the last word has none.
        val next = HashMap<String, MutableList<String>>()
        for (i in 0 until words.size - 1) next.getOrPut(words[i].lowercase()) { mutableListOf() }.add(words[i + 1])
        // What follows a colon is the prompt's own matter, so it is started from when there is
        // one; otherwise from the start of the longest sentence (sentences end with a full stop).
        val afterColon = words.indices.filter { it > 0 && words[it - 1].endsWith(":") }
        val sentences = words.indices.filter { it == 0 || words[it - 1].endsWith(".") }
        val longest = sentences.maxBy { start -> (start until words.size).firstOrNull { words[it].endsWith(".") }.let { (it ?: words.size) - start } }
        val starts = afterColon.ifEmpty { listOf(longest) }.map { words[it] }
        var seed = prompt.hashCode() and Int.MAX_VALUE
        var word = starts[seed % starts.size]
        val out = mutableListOf(word)
        // Follow the prompt's own pairs until a sentence ends, no follower is left, or 16 words.
        while (out.size < 16 && !word.endsWith(".")) {
            val options = next[word.lowercase()] ?: break
            seed = seed * 31 + out.size and Int.MAX_VALUE
            word = options[seed % options.size]
            out.add(word)
        }
        return out.joinToString(" ").trimEnd('.', ',', ':').replaceFirstChar { it.uppercase() }
    }
}
