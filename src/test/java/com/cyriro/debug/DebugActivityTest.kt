/*
 * Drives DebugActivity for a signed-in user. A date is picked through the DatePickerDialog each
 * button opens, and waitFor polls the main looper until the screen reports the result. The test
 * checks that a simulated QOTD answer reaches both the app metadata and the answer records. It
 * then checks that clearing the user drops the in-memory metadata while the stored user and cached
 * metadata, with the chosen licence expiration, can still be loaded.
 */
package com.cyriro.debug

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.AnswerRepository
import com.cyriro.io
import com.cyriro.signInWithBank
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/** The debug screen's actions that change data: a simulated QOTD answer on a date, the licence expiration, clearing the user. */
@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {
    private fun waitFor(done: () -> Boolean) {
        // Runs at most 300 rounds of idling the main looper and sleeping 100 ms, about 30 seconds
        // in all, and returns as soon as the condition holds.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
        fail("timed out")
    }

    /**
     * Reduces a date to year-month-day so comparisons ignore the time of day; a null date stays
     * null.
     */
    private fun day(date: Date?) = date?.let { SimpleDateFormat("yyyy-MM-dd").format(it) }

    @Test
    fun simulatesAnAnswerSetsTheExpirationAndClearsTheUser() {
        val user = signInWithBank()
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().visible().get()
        val stats = activity.findViewById<TextView>(R.id.textStuff)
        // Waits until the stats report no QOTD answers, so the screen has loaded before anything
        // is added.
        waitFor { stats.text.contains("QOTD answer records: 0") }

        // DatePickerDialog months are zero-based: month 0 with day 15 gives 2020-01-15, and month
        // 5 gives June.
        fun pick(button: Int, year: Int, month: Int, day: Int) {
            activity.findViewById<View>(button).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month, day) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick(R.id.buttonAddQotd, 2020, 0, 15)
        // The snackbar text signals that the save finished, so the metadata and record checks can
        // run after it.
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Saved QOTD" }
        assertEquals(1, AccountManager.appMetadata!!.attemptedQotDAnswers)
        assertEquals("2020-01-15", day(AccountManager.appMetadata!!.qotdAnswerDate))
        assertEquals(1, io { AnswerRepository.loadRecords().blockingGet() }.count { it.isQotDAnswer })

        pick(R.id.buttonLicenseExpiration, 2031, 5, 30)
        activity.findViewById<View>(R.id.buttonClearUser).performClick()
        // After the clear, the in-memory metadata is gone, yet the current user still loads and
        // the cached metadata keeps the expiration picked above.
        assertNull(AccountManager.appMetadata)
        assertEquals(user.objectId, AccountManager.loadCurrentUser()!!.objectId) // restored from Parse, as after a process death
        assertEquals("2031-06-30", day(io { AccountManager.fetchCachedAppMetadata().blockingGet() }.get().licenseExpirationDate))
    }
}
