/*
 * Decodes the captured bytes into a bitmap on the IO dispatcher, then passes that bitmap, the
 * original bytes and the raw file to the model to accept.
 */
package com.lanlalor.kachik

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaptureAndAccept(
    private val model: AppModel,
    private val data: ByteArray,
    private val raw: File
) {
    suspend operator fun invoke() {
        val bitmap = withContext(Dispatchers.IO) { model.repo.decode(data) }
        model.acceptWork(bitmap, data, raw)
    }
}
