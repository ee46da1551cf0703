/*
 * Stand-in for the model held by Android's on-device model service behind Google's ML Kit GenAI
 * Prompt API. It acts as a phone that supports the model but has not downloaded it yet: status
 * 1 (downloadable) until a download completes, 2 while one runs, then 3 (available). The state
 * lives in this process-wide object, so a client made later by getClient() sees it.
 */
package com.google.mlkit.genai.prompt

object OnDeviceModel {
    @Volatile
    var status = 1

    /** Size reported for the model download, sent in [CHUNKS] steps. */
    const val SIZE = 48L * 1024 * 1024
    const val CHUNKS = 4
}
