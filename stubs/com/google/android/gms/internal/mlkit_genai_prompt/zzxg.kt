/*
 * Stand-in for an ML Kit GenAI Prompt internal that cannot be had in this form: the store behind
 * zzaag's implicit cache. Entries are kept per context, in a folder under the context's cache
 * dir: an index of every entry (name, file id, last-use time, suffix), in least recently stored
 * order, and one file per entry named by its file id.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class zzxg(private val folder: String = "implicit_caches") {

    private fun dir(context: Context) = File(context.cacheDir, folder)

    /** The index, keyed by entry name; a missing or unreadable index is an empty cache. */
    private fun read(context: Context): LinkedHashMap<String, zzaab> {
        val map = LinkedHashMap<String, zzaab>()
        val index = File(dir(context), "index")
        if (!index.exists()) return map
        runCatching {
            DataInputStream(index.inputStream().buffered()).use { input ->
                repeat(input.readInt()) {
                    val entry = zzaab(input.readUTF(), input.readUTF(), input.readLong(), input.readUTF())
                    map[entry.zza()] = entry
                }
            }
        }.onFailure { map.clear() }
        return map
    }

    private fun write(context: Context, map: Map<String, zzaab>) {
        val dir = dir(context).apply { mkdirs() }
        val temp = File(dir, "index.tmp")
        DataOutputStream(temp.outputStream().buffered()).use { out ->
            out.writeInt(map.size)
            for (entry in map.values) {
                out.writeUTF(entry.zza()); out.writeUTF(entry.zzb()); out.writeLong(entry.zzc()); out.writeUTF(entry.zze())
            }
        }
        temp.renameTo(File(dir, "index"))
    }

    /** Puts [entry] last in the index, replacing one of the same name; a replaced file is deleted. */
    private fun put(context: Context, map: LinkedHashMap<String, zzaab>, entry: zzaab) {
        val old = map.remove(entry.zza())
        if (old != null && old.zzb() != entry.zzb()) File(dir(context), old.zzb()).delete()
        map[entry.zza()] = entry
        File(dir(context).apply { mkdirs() }, entry.zzb()).createNewFile()
    }

    companion object {
        /** One lock for every store, so two managers of one context never interleave. */
        private val lock = Any()

        private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) { synchronized(lock, block) }

        /** The entry stored under [name], or null. */
        @JvmStatic
        internal suspend fun `access$6900`(store: zzxg, context: Context, name: String): zzaab? =
            locked { store.read(context)[name] }

        /** Opens the file of [entry] for reading and writing; null when it cannot be opened. */
        @JvmStatic
        internal suspend fun `access$7700`(store: zzxg, context: Context, entry: zzaab): ParcelFileDescriptor? =
            locked {
                runCatching {
                    ParcelFileDescriptor.open(File(store.dir(context), entry.zzb()), ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
                }.getOrNull()
            }

        /** Stores [entry], replacing one of the same name. */
        @JvmStatic
        internal suspend fun `access$7600`(store: zzxg, context: Context, entry: zzaab) {
            locked {
                val map = store.read(context)
                store.put(context, map, entry)
                store.write(context, map)
            }
        }

        /**
         * Stores [entry], then removes the entries [evict] picks from all that are stored, with
         * their files. Returns the stored entry.
         */
        @JvmStatic
        internal suspend fun `access$7800`(store: zzxg, context: Context, entry: zzaab, evict: (Map<String, zzaab>) -> Collection<zzaab>): zzaab =
            locked {
                val map = store.read(context)
                store.put(context, map, entry)
                for (old in evict(map).toList()) {
                    map.remove(old.zza())
                    File(store.dir(context), old.zzb()).delete()
                }
                store.write(context, map)
                entry
            }

        /** Removes [entry] and its file; false when no entry of that name was stored. */
        @JvmStatic
        internal suspend fun `access$7900`(store: zzxg, context: Context, entry: zzaab): Boolean =
            locked {
                val map = store.read(context)
                val old = map.remove(entry.zza()) ?: return@locked false
                File(store.dir(context), old.zzb()).delete()
                store.write(context, map)
                true
            }

        /** Removes every entry and file of this store. */
        @JvmStatic
        internal suspend fun `access$8000`(store: zzxg, context: Context) {
            locked { store.dir(context).deleteRecursively() }
        }
    }
}
