/*
 * Exercises ProfileActivity through the settings test helpers, with a sign-in before each test.
 * The email change goes to ChangeEmailActivity and comes back as an activity result. The days-left
 * label is checked for a licence set to expire, and the account-status sheet is opened and its
 * purchase button followed.
 */
package com.cyriro.feature.profile

import android.view.View
import android.widget.TextView
import com.cyriro.Backend
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.settings.ChangeEmailActivity
import com.cyriro.feature.settings.click
import com.cyriro.feature.settings.confirmDialog
import com.cyriro.feature.settings.launch
import com.cyriro.feature.settings.startedFrom
import com.cyriro.feature.settings.type
import com.cyriro.feature.settings.waitFor
import com.cyriro.feature.upgrade.IAPActivity
import com.cyriro.io
import com.cyriro.signInWithBank
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.TimeUnit

/** The profile: the plan and its days left, the email change and the account-status sheet. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun signIn() {
        signInWithBank()
    }

    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun changesTheEmailThenLogsInWithItButRefusesAnEmptyOne() {
        val profile = launch(ProfileActivity::class.java)
        profile.click(R.id.buttonChangeEmail)
        // The started intent is kept so the change screen's result can be delivered back against
        // it.
        val request = startedFrom(profile)
        val change = launch(ChangeEmailActivity::class.java, request)
        val field = change.findViewById<TextInputLayout>(R.id.textEmail)
        // An empty email must leave the screen open with the required-field error.
        field.type("")
        change.click(R.id.buttonSave)
        assertEquals(change.getString(R.string.required_field), field.error)
        assertFalse(change.isFinishing)

        val email = Backend.newEmail()
        field.type(email)
        change.click(R.id.buttonSave)
        waitFor { change.isFinishing }
        // The change screen's result code is handed to the profile, which must then show the new
        // email.
        shadowOf(profile).receiveResult(request, shadowOf(change).resultCode, null)
        assertEquals(email, profile.text(R.id.textEmail))
        // Logging in with the new email and secret1 shows the change reached the server.
        val user = io { ParseUser.logOut(); AccountManager.logIn(profile, email, "secret1").blockingGet() }
        assertEquals(email, user.email)
    }

    @Test
    fun aTimeLimitedPlanShowsItsDaysLeft() {
        // The target is 121 hours ahead, and the extra hour keeps time spent in the test from
        // taking it under five full days.
        AccountManager.appMetadata!!.licenseExpirationDate = Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5 * 24 + 1))
        val profile = launch(ProfileActivity::class.java)
        waitFor { profile.text(R.id.textDaysLeft).isNotEmpty() }
        assertEquals("5 days left", profile.text(R.id.textDaysLeft))
        assertEquals("Subscription", profile.text(R.id.textAccountStatus))
        // With this plan, the upgrade row stays hidden.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.rootUpgrade).visibility)
    }

    @Test
    fun theAccountStatusSheetShowsTheFreePlanAndOpensThePurchase() {
        val profile = launch(ProfileActivity::class.java)
        profile.click(R.id.buttonAccountStatus)
        // The sheet is found by its premiumPath tag and is ready once its view exists.
        waitFor { profile.supportFragmentManager.findFragmentByTag("premiumPath")?.view != null }
        val sheet = profile.supportFragmentManager.findFragmentByTag("premiumPath")!!.requireView()
        assertEquals("Free", sheet.findViewById<TextView>(R.id.textType).text)
        sheet.findViewById<View>(R.id.buttonPurchase).performClick()
        assertEquals(IAPActivity::class.java.name, startedFrom(profile).component!!.className)
    }
}
