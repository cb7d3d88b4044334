package com.cyriro.data.store

import com.cyriro.App
import com.cyriro.Backend
import com.cyriro.failureOf
import com.parse.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun signUpCreatesTheAccountAndPinsItsMetadata() {
        val email = Backend.newEmail()
        val user = AccountManager.signUp(email, "secret1", email).blockingGet()
        assertNotNull(user.objectId)
        assertEquals(User.LoginProvider.EMAIL, user.loginProvider)

        AccountManager.appMetadata = null
        val pinned = AccountManager.fetchCachedAppMetadata().blockingGet().orNull()!!
        assertEquals(user.objectId, pinned.userId)
        assertTrue(AccountManager.syncAppMetadata().blockingGet())
        assertEquals(pinned.userId, AccountManager.appMetadata!!.userId)
    }

    @Test
    fun logInChecksThePasswordAndFindsTheAccountByEmail() {
        val email = Backend.newEmail()
        val user = AccountManager.signUp(email, "secret1", email).blockingGet()

        assertEquals(user.objectId, AccountManager.logIn(app, email, "secret1").blockingGet().objectId)
        assertEquals(user.objectId, AccountManager.logIn(app, email.uppercase(), "secret1").blockingGet().objectId)
        val error = failureOf { AccountManager.logIn(app, email, "wrong").blockingGet() }
        assertEquals(ParseException.OBJECT_NOT_FOUND, (error as ParseException).code)

        assertTrue(AccountManager.checkAccountExists(email.uppercase()).blockingGet())
        assertFalse(AccountManager.checkAccountExists(Backend.newEmail()).blockingGet())
    }

    @Test
    fun continuesAnonymouslyWithoutAnEmail() {
        val user = AccountManager.createAnonymousUser().blockingGet()
        assertNotNull(user.sessionToken)
        assertNull(user.email)
        assertEquals(User.LoginProvider.NONE, user.loginProvider)
        assertNotNull(AccountManager.appMetadata)
    }

    @Test
    fun restoresTheSessionFromTheStoredToken() {
        val email = Backend.newEmail()
        val account = Backend.signUp(email, "secret1")
        app.preferences.sessionToken = account.getString("sessionToken")

        assertEquals(account.getString("objectId"), AccountManager.loadCurrentUser()!!.objectId)
    }

    @Test
    fun passwordResetIsOnlyForEmailAccounts() {
        val email = Backend.newEmail()
        AccountManager.signUp(email, "secret1", email).blockingGet()
        AccountManager.requestPasswordReset(email).blockingAwait()

        val error = failureOf { AccountManager.requestPasswordReset(Backend.newEmail()).blockingAwait() }
        assertEquals(ParseException.EMAIL_NOT_FOUND, (error as ParseException).code)
    }
}
