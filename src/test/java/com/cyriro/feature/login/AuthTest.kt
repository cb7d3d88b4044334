/*
 * Covers sign-up, login, anonymous use, social sign-in and password reset on the auth screens,
 * plus the onboarding splash that leads to them. Each test builds AuthActivity or
 * ResetPasswordActivity, fills TextInputLayouts and clicks through the type and tap helpers. It
 * then checks the next started activity, the current user in AccountManager, and any field error,
 * toast or snackbar. Backend creates or deletes server accounts beforehand.
 */
package com.cyriro.feature.login

import android.view.View
import android.widget.TextView
import com.cyriro.App
import com.google.android.gms.analytics.GoogleAnalytics
import com.cyriro.Backend
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.launch.started
import com.cyriro.feature.launch.waitFor
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.app.Activity

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * visible() attaches the window, which the isShown checks in later waits need.
     */
    private fun auth(mode: String) =
        Robolectric.buildActivity(AuthActivity::class.java, AuthActivity.createIntent(App.instance, mode)).setup().visible().get()

    /**
     * Throws if the layout holds no EditText.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Polls until the snackbar's text view exists and returns its text, or null when the wait runs
     * out.
     */
    private fun Activity.snackbar() = waitFor { findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }

    @Test
    fun splashOpensSignUpOrLoginAndTracksGetStarted() {
        val splash = Robolectric.buildActivity(OnboardingSplashActivity::class.java).setup().get()
        splash.tap(R.id.buttonGetStarted)
        // nextStartedActivity removes the intent it returns, so the later check sees only the
        // intent from the second tap.
        assertEquals("sign up", shadowOf(splash).nextStartedActivity.getStringExtra("mode"))
        // The last hit of the only tracker must carry the event category and action in its &ec and
        // &ea fields.
        val hit = GoogleAnalytics.getInstance(App.instance).trackers.single().hits.last()
        assertEquals("Onboarding Flow" to "Get Started", hit["&ec"] to hit["&ea"])
        splash.tap(R.id.rootAlreadyHaveAccount)
        assertEquals("login", shadowOf(splash).nextStartedActivity.getStringExtra("mode"))
    }

    @Test
    fun signsUpWithEmailThenLogsIn() {
        val email = Backend.newEmail()
        val signUp = auth("sign up")
        signUp.type(R.id.textEmail, email)
        signUp.tap(R.id.buttonContinue)
        // The password step appears only after Continue, so the test waits for the create button
        // to be shown.
        waitFor { signUp.findViewById<View>(R.id.buttonCreateAccount).isShown }
        signUp.type(R.id.textPassword, "secret1")
        signUp.tap(R.id.buttonCreateAccount)
        assertEquals(OnboardingCreateAccountActivity::class.java.name, signUp.started())
        assertEquals(email, AccountManager.loadCurrentUser()!!.email)

        // Clearing the current user makes the login below start signed out.
        AccountManager.setCurrentUser(null)
        val login = auth("login")
        login.type(R.id.textEmail, email)
        login.tap(R.id.buttonLogin)
        // A blank password must give the required-field error and start nothing.
        assertEquals(login.getString(R.string.required_field), login.findViewById<TextInputLayout>(R.id.textPassword).error)
        assertNull(shadowOf(login).nextStartedActivity)
        login.type(R.id.textPassword, "secret1")
        login.tap(R.id.buttonLogin)
        assertEquals(DashboardActivity::class.java.name, login.started())
        assertEquals(email, AccountManager.loadCurrentUser()!!.email)
    }

    @Test
    fun continuesAnonymously() {
        val activity = auth("sign up")
        activity.tap(R.id.buttonContinueWithoutSigningUp)
        val next = waitFor { shadowOf(activity).nextStartedActivity }!!
        assertEquals(OnboardingCreateAccountActivity::class.java.name, next.component!!.className)
        // The default of true makes a missing extra fail, so the extra must be present and false.
        assertFalse(next.getBooleanExtra("name", true))
        // An objectId shows the anonymous user was saved to the server.
        assertNotNull(AccountManager.loadCurrentUser()!!.objectId)
    }

    @Test
    fun socialSignInCreatesTheAccountThenLogsIn() {
        for ((button, provider, id) in listOf(Triple(R.id.buttonFacebook, "facebook", "10001"), Triple(R.id.buttonTwitter, "twitter", "20001"))) {
            // Deleting the provider account first means the sign-up tap creates it and the later
            // login tap finds it.
            Backend.deleteSocialAccount(provider, id)
            AccountManager.setCurrentUser(null)
            assertEquals(OnboardingCreateAccountActivity::class.java.name, auth("sign up").apply { tap(button) }.started())
            assertNotNull(AccountManager.appMetadata)
            AccountManager.setCurrentUser(null)
            assertEquals(DashboardActivity::class.java.name, auth("login").apply { tap(button) }.started())
        }
        // This is the user left by the last provider's login.
        val user = AccountManager.loadCurrentUser()!!
        assertEquals("CEH Student", user.displayName)
    }

    @Test
    fun resetsAPasswordAndRefusesAnUnknownEmail() {
        val email = Backend.newEmail()
        // The known account is created straight through the users endpoint.
        Backend.post("users", JSONObject().put("username", email).put("password", "secret1").put("email", email))
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, ResetPasswordActivity.createIntent(App.instance, email)).setup().get()
        reset.tap(R.id.buttonReset)
        // Success finishes the screen and shows a toast with the email formatted into it.
        waitFor { reset.isFinishing }
        assertEquals(reset.getString(R.string.reset_success).format(email), ShadowToast.getTextOfLatestToast())

        val unknown = Backend.newEmail()
        val refused = Robolectric.buildActivity(ResetPasswordActivity::class.java, ResetPasswordActivity.createIntent(App.instance, unknown)).setup().get()
        refused.tap(R.id.buttonReset)
        // An unknown email gives a snackbar instead, and the screen stays open.
        assertEquals(refused.getString(R.string.reset_failed_no_user).format(unknown), refused.snackbar())
        assertFalse(refused.isFinishing)
    }
}
