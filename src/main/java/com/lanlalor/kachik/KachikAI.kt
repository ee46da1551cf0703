/*
 * Wraps the ML Kit GenAI prompt client (Gemini Nano) so the app can report whether the model is
 * available, run its download, and ask for short text suggestions built from a Recipe summary. One
 * client is created on first use and shared by every method, and close releases it only if it was
 * created. status turns checkStatus codes into readable text. caption and coach first require
 * status code 3, then send one prompt and return the first candidate's trimmed text, throwing a
 * user-facing message when the model is unavailable or the reply is empty.
 */
package com.lanlalor.kachik

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.prompt.Generation
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Optional on-device AI using Gemini Nano.
 * Failures throw with a readable message.
 */
class KachikAI {
    /**
     * The Lazy is kept separately so close can check isInitialized without creating a client just
     * to close it.
     */
    private val modelLazy = lazy { Generation.getClient() }
    private val model by modelLazy

    // checkStatus codes: 1 downloadable, 2 downloading, 3 available
    suspend fun status(): String = withTimeoutOrNull(8_000) {
        // The inner fallback covers a checkStatus that throws, and the outer one covers the
        // 8-second timeout returning null.
        runCatching {
            when (model.checkStatus()) {
                1    -> "Model download available"
                2    -> "Model downloading"
                3    -> "Ready on this phone"
                else -> "Not supported on this phone"
            }
        }.getOrNull() ?: "Not available right now"
    } ?: "Not available right now"

    /**
     * The whole collection is capped at 180 seconds. Progress is reported in whole mebibytes, so
     * 5,500,000 bytes shows as 5 MB.
     */
    suspend fun download(report: (String) -> Unit) = withTimeout(180_000) {
        model.download().collect { status ->
            when (status) {
                is DownloadStatus.DownloadStarted -> report("Preparing Gemini Nano…")
                is DownloadStatus.DownloadProgress ->
                    report("Downloading: ${status.totalBytesDownloaded / 1024 / 1024} MB")
                DownloadStatus.DownloadCompleted -> report("Ready on this phone")
                is DownloadStatus.DownloadFailed -> report("Download could not finish. Try again later.")
            }
        }
    }

    suspend fun caption(r: Recipe, mood: String = ""): String = withTimeout(30_000) {
        // The readiness check runs inside the 30-second timeout, so a slow status call counts
        // against it.
        if (model.checkStatus() != 3) {
            throw IllegalArgumentException("Gemini Nano is not available. You can write your own caption.")
        }
        // The mood text is cut to 60 characters before it goes into the prompt.
        val prompt =
            "Suggest one original short photo caption, under 100 characters, for a personal photo " +
            "with mood ${mood.take(60)} and this colour recipe: ${r.summary()}. " +
            "Do not invent the place, people, or contents of the photo. Return only the caption, " +
            "no hashtags."
        val response = model.generateContent(prompt)
        // The reply is cut to 120 characters, which bounds an answer that ignores the
        // 100-character request. A missing or blank candidate throws.
        response.candidates.firstOrNull()?.text?.trim()?.take(120)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("No suggestion returned.")
    }

    suspend fun coach(r: Recipe): String = withTimeout(30_000) {
        if (model.checkStatus() != 3) {
            throw IllegalArgumentException("Gemini Nano is not available. Try the offline Sparks prompts.")
        }
        val response = model.generateContent(
            "Give one practical creative camera exercise under 180 characters for the Kachik recipe " +
            "${r.summary()}. Suggest composition or light only. Do not claim to see the camera or change " +
            "any settings. Return only the exercise."
        )
        // This uses the same trimming as caption, with a limit of 240 characters against the 180
        // the prompt asks for.
        response.candidates.firstOrNull()?.text?.trim()?.take(240)?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("No suggestion returned.")
    }

    /**
     * runCatching swallows any failure from the client's close.
     */
    fun close() { if (modelLazy.isInitialized()) runCatching { model.close() } }
}
