/*
 * Stand-in for an ML Kit GenAI Prompt internal that cannot be had in this form: one entry of the
 * implicit cache that zzaag manages. zza is the entry's name (name + "_" + suffix), zzb the id of
 * its file, zzc its last-use time in milliseconds and zze its suffix.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

class zzaab(private val name: String, private val file: String, private val lastUse: Long, private val suffix: String) {
    fun zza(): String = name

    fun zzb(): String = file

    fun zzc(): Long = lastUse

    fun zze(): String = suffix
}
