package com.lanlalor.kachik

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Reads a capture time from EXIF text. */
object CaptureDate {
    private val format = DateTimeFormatter.ofPattern("uuuu:MM:dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)

    /**
     * dateTime is EXIF's "yyyy:MM:dd HH:mm:ss" and offset its optional "+05:30". Without a readable
     * offset the time is taken as the device's local time. Missing or unreadable dates, such as the
     * blank "0000:00:00 00:00:00", give null.
     */
    fun parse(dateTime: String?, offset: String?): Long? {
        val text = dateTime?.trim() ?: return null
        val local = runCatching { LocalDateTime.parse(text, format) }.getOrNull() ?: return null
        val zone = offset?.trim()?.let { runCatching { ZoneOffset.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        return local.atZone(zone).toInstant().toEpochMilli()
    }
}
