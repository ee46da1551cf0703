/*
 * Stand-in for DownloadStatus of Google's ML Kit GenAI API, whose on-device model comes from
 * Android's on-device model service. The library cannot be had here, so this keeps only the
 * reports a model download gives: started, progress, completed and failed.
 */
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: Exception) : DownloadStatus()
}
