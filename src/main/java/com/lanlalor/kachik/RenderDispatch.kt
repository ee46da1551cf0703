package com.lanlalor.kachik

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/** A GL context is current on one thread only, so all photo rendering runs on this one thread. */
object RenderDispatch {
    val dispatcher = Executors.newSingleThreadExecutor { job ->
        Thread(job, "Kachik render").apply { isDaemon = true }
    }.asCoroutineDispatcher()
}
