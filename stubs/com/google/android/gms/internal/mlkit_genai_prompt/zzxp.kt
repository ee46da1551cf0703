/*
 * Stand-in for an ML Kit GenAI Prompt internal that cannot be had in this form: the setting zzaag
 * takes by default. zzaag keeps it and calls nothing on it, so only the default instance zza is
 * kept.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

class zzxp private constructor() {
    companion object {
        @JvmField
        val zza = zzxp()
    }
}
