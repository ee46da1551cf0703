/*
 * Stand-in for an ML Kit GenAI Prompt internal that cannot be had in this form: the order in
 * which zzaag evicts cache entries, least recently used (oldest zzc) first.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

class zzaae : Comparator<zzaab> {
    override fun compare(a: zzaab, b: zzaab): Int = a.zzc().compareTo(b.zzc())
}
