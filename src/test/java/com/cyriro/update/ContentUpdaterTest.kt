/*
 * Tests content updates through the App's contentUpdater and UpdateManager's static helpers, with
 * the shipped 1.0.0 bank signed in before each test. Each test body runs inside io, so blocking
 * calls are allowed. The manifest's versions drive the next, latest and per-major choices.
 */
package com.cyriro.update

import com.cyriro.App
import com.cyriro.signInWithBank
import com.cyriro.io
import com.cyriro.data.store.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Remote content: the manifest's versions, and a version missing from S3 (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class ContentUpdaterTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * A getter, so each use reads the App's current updater.
     */
    private val updater get() = app.contentUpdater

    @Before
    fun signUpWithTheShippedBank() {
        signInWithBank()
    }

    @Test
    fun aVersionMissingFromS3KeepsTheCurrentContent(): Unit = io {
        // The missing version must complete without an error and leave the current content at
        // 1.0.0.
        updater.importVersionSafely("9.9.9").blockingAwait()
        assertEquals("1.0.0", AccountManager.appMetadata!!.currentContentVersion)
    }

    @Test
    fun picksTheNextTheLatestAndOneMergedVersionPerMajor(): Unit = io {
        val versions = updater.fetchManifest().blockingGet().versions
        // From 1.0.0 the next step is 1.0.1, the latest is 2.0.0, and nothing follows 2.0.0.
        assertEquals("1.0.1", UpdateManager.findNextVersion("1.0.0", versions)!!.version)
        assertEquals("2.0.0", UpdateManager.findLatestVersion("1.0.0", versions)!!.version)
        assertNull(UpdateManager.findLatestVersion("2.0.0", versions))
        val offers = UpdateManager.deduplicateVersions(UpdateManager.filterVersionsAfter("1.0.0", versions))
        // After 1.0.0 one offer remains per major, and merging names each after its newest
        // release: 1.1.0 for major 1, 2.0.0 for major 2.
        assertEquals(setOf("1.1.0", "2.0.0"), offers.map { UpdateManager.mergeVersion(it, versions).version }.toSet())

        // The newest patch of a major takes the name of the major and the message of its own minor release
        val local = listOf(Version("Bank", "1.0.0"), Version(null, "1.1.0", "Other"), Version(null, "1.2.0", "New questions"), Version(null, "1.2.1"))
        val merged = UpdateManager.mergeVersion(local[0], local)
        // Trace: 1.2.1 is newest, so it gives the version; the name comes from 1.0.0's "Bank"; the
        // message comes from 1.2.0, because 1.2.1 has none and 1.1.0's "Other" is from an older
        // minor.
        assertEquals(listOf("Bank", "1.2.1", "New questions"), listOf(merged.name, merged.version, merged.message))
    }
}
