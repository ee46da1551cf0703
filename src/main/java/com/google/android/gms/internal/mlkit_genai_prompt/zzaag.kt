/*
 * Wraps a zzxg store whose entries are keyed by a name joined to a suffix, through static suspend
 * helpers that take the manager and a Context. Lookups accept a hit only when its stored suffix
 * matches. Reads re-store the entry with a fresh timestamp once a descriptor is obtained. Writes
 * pass zzi so the store can drop entries beyond ten. One shared instance sits in a volatile field
 * set by zzg and read by zzf.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

class zzaag internal constructor(
    internal val zzb: zzxg,
    internal val zzd: zzxp = zzxp.zza,
) {

    companion object {
        /**
         * Volatile so an instance set by zzg on one thread is seen by zzf on others.
         */
        @Volatile
        private var zzc: zzaag? = null

        /** Looks up the entry for [name] and [suffix]; null when absent or stored under another suffix. */
        @JvmStatic
        internal suspend fun `access$6900`(manager: zzaag, context: Context, name: String, suffix: String): zzaab? {
            // An empty name yields null without touching the store.
            if (name.isEmpty()) {
                return null
            }
            val cache = zzxg.`access$6900`(manager.zzb, context, zzj(name, suffix))
            // For name "a" and suffix "b" the key is "a_b"; an entry found there whose zze() is
            // not "b" still counts as a miss.
            return if (cache?.zze() == suffix) cache else null
        }

        @JvmStatic
        internal suspend fun `access$7100`(manager: zzaag, context: Context, cache: zzaab): ParcelFileDescriptor? {
            val name = cache.zza()
            // The entry is re-read by its stored name, so the passed zzaab only supplies the key.
            val current = zzxg.`access$6900`(manager.zzb, context, name) ?: return null
            val descriptor = zzxg.`access$7700`(manager.zzb, context, current)
            if (descriptor != null) {
                // Store the entry again with the current time as its last use
                val touched = zzaab(name, current.zzb(), System.currentTimeMillis(), current.zze())
                zzxg.`access$7600`(manager.zzb, context, touched)
            }
            return descriptor
        }

        @JvmStatic
        internal suspend fun `access$7600`(manager: zzaag, context: Context, name: String, suffix: String): Any? {
            // An empty name stores nothing and returns null.
            if (name.isEmpty()) {
                return null
            }
            val entry = zzaab(zzj(name, suffix), zzxh.zza(), System.currentTimeMillis(), suffix)
            return zzxg.`access$7800`(manager.zzb, context, entry) { map -> zzi(manager, map) }
        }

        @JvmStatic
        internal suspend fun `access$7700`(manager: zzaag, context: Context, cache: zzaab) =
            zzxg.`access$7900`(manager.zzb, context, cache)

        @JvmStatic
        internal suspend fun `access$7800`(manager: zzaag, context: Context) {
            zzxg.`access$8000`(manager.zzb, context)
        }

        /** Picks the least recently used entries beyond the first ten for removal. */
        private fun zzi(manager: zzaag, currentCaches: Map<*, zzaab>): Collection<zzaab> {
            // With 13 entries, the first 3 in zzaae order are returned; with 10 or fewer, none
            // are.
            if (currentCaches.size > 10) {
                val evicted = currentCaches.values.sortedWith(zzaae()).take(currentCaches.size - 10)
                for (entry in evicted) {
                    val name = entry.zza()
                    Log.i("ImplicitCacheManager", "Cache limit reached. Remove least recent used cache with name " + name)
                }
                return evicted
            }
            return emptyList()
        }

        @JvmStatic
        internal fun zzj(name: String, suffix: String): String {
            return name + "_" + suffix
        }

        @JvmStatic
        fun zzf(): zzaag? {
            return zzc
        }

        @JvmStatic
        fun zzg(instance: zzaag?) {
            zzc = instance
        }
    }
}
