package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** zzaag, the project's implicit cache manager, through its own calls. */
@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = zzaag(zzxg())

    private suspend fun find(name: String, suffix: String = "v1") = zzaag.`access$6900`(manager, context, name, suffix)

    @Test fun keepsTheTenMostRecentlyUsed() = runBlocking {
        // Every step a little later than the last, so use times differ.
        for (i in 0 until 10) { zzaag.`access$7600`(manager, context, "c$i", "v1"); Thread.sleep(3) }
        // Opening c0 makes it the most recently used, so c1 to c3 go when three more arrive.
        zzaag.`access$7100`(manager, context, find("c0")!!)!!.close(); Thread.sleep(3)
        for (i in 10 until 13) { zzaag.`access$7600`(manager, context, "c$i", "v1"); Thread.sleep(3) }
        assertEquals((0 until 13).map { it !in 1..3 }, (0 until 13).map { find("c$it") != null })
    }

    @Test fun findsOnlyANamedEntryUnderItsOwnSuffix() = runBlocking {
        zzaag.`access$7600`(manager, context, "model", "v2")
        assertEquals("v2", find("model", "v2")?.zze())
        assertNull(find("model", "v1"))
        assertNull(zzaag.`access$7600`(manager, context, "", "v2"))
        assertNull(find("", "v2"))
    }
}
