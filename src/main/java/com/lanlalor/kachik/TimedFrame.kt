/*
 * Pairs a value with a timestamp and a score.
 */
package com.lanlalor.kachik

data class TimedFrame<T>(
    val time: Long,
    val score: Double,
    val value: T
)
