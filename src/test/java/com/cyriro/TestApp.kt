package com.cyriro

import android.Manifest
import com.cyriro.data.store.AccountManager
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobApi
import com.parse.ParseTestReset
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.security.Security

/**
 * The app as the tests run it: the static state that Robolectric keeps from one test to the next
 * (Parse, android-job, the signed-in account) is cleared before the app starts again, and the AWS SDK finds the
 * AndroidKeyStore it asks for.
 */
class TestApp : App() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Security providers are JVM-wide and outlive each test's app, so the stub is added only
        // while none is registered.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        ParseTestReset.reset()
        // These are cleared before super.onCreate, so the starting app finds no job manager or
        // cached proxy from an earlier test.
        ReflectionHelpers.setStaticField(JobManager::class.java, "instance", null)
        JobApi.values().forEach { it.invalidateCachedProxy() }
        super.onCreate()
        AccountManager.setCurrentUser(null)
        AccountManager.appMetadata = null
        AccountManager.examMetadata = null
        // With no user set, this empties the in-memory caches as a restart would.
        syncManager.runSyncTasks()
    }
}
