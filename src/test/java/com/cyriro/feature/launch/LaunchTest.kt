/*
 * Checks where LaunchActivity sends the user: onboarding on a first run, login when metadata is
 * left without a user, the dashboard after pulling server-side progress, an expired-access dialog
 * for a lapsed licence, and the targets of a shortcut and a deep link. Before each launch the
 * account state is arranged through signedIn, AccountManager and Backend. The top-level waitFor
 * and started helpers are also imported by other test files.
 */
package com.cyriro.feature.launch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.Backend
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.io
import com.cyriro.signInWithBank
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** Runs the main looper and the app's background work until [done] gives a value other than null or false. */
internal fun <T> waitFor(done: () -> T?): T? {
    // 150 rounds of about 100 ms each. The first result that is neither null nor false is
    // returned, so a true Boolean comes back as true. A timeout returns null instead of failing,
    // so callers assert on the result or use !!.
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.takeIf { it != false }?.let { return it }
        Thread.sleep(100)
    }
    return null
}

/** The class name of the next activity this one starts. */
internal fun Activity.started(): String? = waitFor { shadowOf(this).nextStartedActivity }?.component?.className

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * A getter, so each use reads App.instance.preferences again.
     */
    private val prefs get() = App.instance.preferences

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()

    /** Signed in and onboarded, as the app is when it starts again; [cold] as after the process ended. */
    private fun signedIn(cold: Boolean) = signInWithBank().also {
        prefs.hasSeenOnboarding = true
        // Clearing the in-memory metadata forces the launch to load it again, as after a process
        // restart.
        if (cold) AccountManager.appMetadata = null
    }

    @Test
    fun firstLaunchRoutesToOnboarding() {
        assertEquals(OnboardingSplashActivity::class.java.name, launch().started())
        assertTrue(prefs.hasSeenOnboarding)
    }

    @Test
    fun metadataLeftOnTheDeviceWithoutAUserRoutesToLogin() {
        signedIn(cold = true)
        // The sign-in left metadata behind. Logging out of Parse and clearing the current user
        // leaves only that metadata.
        io { ParseUser.logOut(); AccountManager.setCurrentUser(null); 0 }
        assertEquals(AuthActivity::class.java.name, launch().started())
    }

    @Test
    fun signedInLaunchSyncsAndRoutesToTheDashboard() {
        val user = signedIn(cold = true)
        // Another device's progress, on the server only
        val row = Backend.get("classes/TEUserAppMetadata?where=" + JSONObject().put("userId", user.objectId), user.sessionToken).getJSONArray("results").getJSONObject(0)
        // Step 7 is written only on the server, so seeing 7 locally after the launch shows that
        // the launch synced.
        Backend.send("PUT", "classes/TEUserAppMetadata/" + row.getString("objectId"), JSONObject().put("step", 7), user.sessionToken)
        assertEquals(DashboardActivity::class.java.name, launch().started())
        assertEquals(7, AccountManager.appMetadata!!.step)
    }

    @Test
    fun expiredLicenceShowsTheExpiredAccessDialog() {
        val user = signedIn(cold = true)
        user.didPurchasePremium = true
        // 86,400,000 ms is one day, so the licence ended a day ago.
        user.licenseExpirationDate = Date(System.currentTimeMillis() - 86_400_000)
        io { user.save(); AccountManager.cacheUser(user) }
        val activity = launch()
        // The !! fails the test if no showing MaterialDialog appears within the wait.
        val dialog = waitFor { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing } }!!
        assertEquals("Your access has expired!", dialog.titleView.text)
        assertFalse(AccountManager.loadCurrentUser()!!.didPurchasePremium)
        // While the dialog is up, no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The backend user is polled until its premium flag is cleared as well.
        assertNotNull(waitFor { Backend.get("users/me", user.sessionToken).takeIf { !it.getBoolean("didPurchasePremium") } })
    }

    @Test
    fun shortcutsAndDeepLinksOpenTheirScreens() {
        // cold = false keeps the metadata in memory.
        signedIn(cold = false)
        val shortcut = launch(Intent(App.instance.getString(R.string.action_quick_10)))
        // The quick-10 shortcut starts two activities. started() is called twice, each call taking
        // one intent, and comparing sets ignores their order.
        assertEquals(setOf(DashboardActivity::class.java.name, LoadExamActivity::class.java.name), setOf(shortcut.started(), shortcut.started()))
        assertEquals(SettingsActivity::class.java.name, launch(Intent(Intent.ACTION_VIEW, Uri.parse("cehprep://settings"))).started())
    }
}
