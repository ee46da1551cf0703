/*
 * Image and data helpers: sizing to fit, rotating and centre-cropping bitmaps, great-circle
 * distance, and bounded stream reads.
 */
package com.lanlalor.kachik

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shrinks to fit maxEdge but never enlarges, and each side stays at least 1. For example,
 * 4000x3000 with maxEdge 1000 gives 1000x750.
 */
fun fitSize(w: Int, h: Int, maxEdge: Int): Pair<Int, Int> {
    require(w > 0 && h > 0 && maxEdge > 0)
    val s = minOf(1.0, maxEdge / maxOf(w, h).toDouble())
    return maxOf(1, (w * s).roundToInt()) to maxOf(1, (h * s).roundToInt())
}

fun cropBitmap(b: Bitmap, c: Crop): Bitmap {
    val r = Matrix().apply { postRotate(c.rotation.toFloat()) }
    // Rotates only when the angle is not a multiple of 360, then takes the largest centred
    // rectangle at the clamped ratio.
    val rotated = if (c.rotation % 360 != 0) {
        Bitmap.createBitmap(b, 0, 0, b.width, b.height, r, true)
    } else b
    val ratio = c.ratio.coerceIn(.3f, 2f)
    val w = minOf(rotated.width, (rotated.height * ratio).roundToInt())
    val h = minOf(rotated.height, (rotated.width / ratio).roundToInt())
    return Bitmap.createBitmap(rotated, (rotated.width - w) / 2, (rotated.height - h) / 2, w, h)
}

/**
 * Haversine formula, where 12742 is twice Earth's mean radius in km; clamping h keeps asin defined
 * when rounding pushes it past 1.
 */
fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dy = Math.toRadians(lat2 - lat1)
    val dx = Math.toRadians(lon2 - lon1)
    val h = sin(dy / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dx / 2).pow(2)
    return 12742 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

fun InputStream.readLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val n = read(buffer)
        if (n < 0) break
        // Throws before buffering any chunk that would pass the limit.
        require(out.size() + n <= limit) { "The file is too large." }
        out.write(buffer, 0, n)
    }
    return out.toByteArray()
}
