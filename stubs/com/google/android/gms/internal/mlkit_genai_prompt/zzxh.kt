/*
 * Stand-in for an ML Kit GenAI Prompt internal that cannot be had in this form: it names the
 * file of a newly stored cache entry.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import java.util.UUID

class zzxh private constructor() {
    companion object {
        /** A fresh, unique file id. */
        @JvmStatic
        fun zza(): String = UUID.randomUUID().toString()
    }
}
