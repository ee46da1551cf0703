/*
 * Copies the shot's raw file into the cache directory under a nanoTime-stamped .dng name.
 */
package com.lanlalor.kachik

import java.io.File

class CopyRawToCache(private val model: AppModel, private val shot: Shot) {
    suspend operator fun invoke(): File =
        model.repo.raw(shot).copyTo(File(model.repo.context.cacheDir, "remix-${System.nanoTime()}.dng"))
}
