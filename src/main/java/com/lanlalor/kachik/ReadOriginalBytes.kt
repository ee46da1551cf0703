/*
 * Reads the shot's original file fully into memory as bytes.
 */
package com.lanlalor.kachik

class ReadOriginalBytes(private val model: AppModel, private val shot: Shot) {
    suspend operator fun invoke(): ByteArray = model.repo.original(shot).readBytes()
}
