/*
 * Holds shared Robolectric helpers, which UpgradeTest also imports, and the settings flows tested
 * with them. The helpers poll the main looper, launch and click, confirm the latest
 * MaterialDialog, and take the next started intent. The flows are changing the password, logging
 * out, opening the licences, scheduling a reminder frequency, resetting progress so it stays reset
 * after a sync, and installing a major content version. Every test signs in first through the
 * @Before method.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.mikepenz.aboutlibraries.ui.LibsActivity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.io
import com.cyriro.signInWithBank
import com.evernote.android.job.JobManager
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Lets background work post back to the main looper until [done] holds (fails after ~12 s). */
internal fun waitFor(done: () -> Boolean) {
    // 120 rounds with a 100 ms sleep give the ~12 s bound; the looper is idled before each check
    // so posted callbacks run first, and a condition already true returns without sleeping.
    repeat(120) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(100)
    }
    throw AssertionError("timed out")
}

/**
 * setup() takes the activity through create, start and resume, so the returned activity is on
 * screen and its views are laid out.
 */
internal fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

internal fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/**
 * Casts the latest dialog to MaterialDialog, so it throws when the newest dialog is of another
 * kind or none is shown.
 */
internal fun confirmDialog() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

/**
 * editText!! throws if the layout holds no EditText.
 */
internal fun TextInputLayout.type(text: String) = editText!!.setText(text)

internal fun startedFrom(activity: Activity): Intent {
    var next: Intent? = null
    // nextStartedActivity removes the intent it returns, so a second call for the same activity
    // yields the next one; the value is captured inside the lambda because waitFor returns
    // nothing.
    waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Settings and the account fields, reminders, reset and content versions they change. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun signIn() {
        signInWithBank()
    }

    @Test
    fun changesThePasswordOnlyWithTheCurrentOne() {
        val activity = launch(ChangePasswordActivity::class.java)
        val current = activity.findViewById<TextInputLayout>(R.id.textCurrentPassword)
        activity.findViewById<TextInputLayout>(R.id.textNewPassword).type("secret2")
        current.type("wrong")
        activity.click(R.id.buttonSave)
        // Waits until the progress dialog is dismissed; a null dialog keeps waiting, and the
        // activity staying open shows the wrong current password was refused.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(activity.isFinishing)

        current.type("secret1")
        activity.click(R.id.buttonSave)
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast())
        val email = AccountManager.loadCurrentUser()!!.email
        // Logging out and in again with "secret2" only succeeds if the backend stored the new
        // password; blockingGet throws otherwise.
        io { ParseUser.logOut(); AccountManager.logIn(activity, email, "secret2").blockingGet() }
    }

    @Test
    fun logoutReturnsToSignIn() {
        val activity = launch(SettingsActivity::class.java)
        activity.click(R.id.buttonLogout)
        confirmDialog()
        // Logout must both start the sign-in screen and leave Parse with no current user.
        assertEquals(AuthActivity::class.java.name, startedFrom(activity).component!!.className)
        assertEquals(null, ParseUser.getCurrentUser())
    }

    @Test
    fun theLicencesOpenFromTheToolbar() {
        val settings = launch(SettingsActivity::class.java)
        settings.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_open_source_licenses, 0)
        val libs = launch(LibsActivity::class.java, startedFrom(settings))
        // Depth-first search of the view tree for the first RecyclerView, since the licences list
        // is not reached by an id here.
        fun list(view: View): RecyclerView? = view as? RecyclerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { list(group.getChildAt(it)) } }
        // More than one item shows the library list was actually filled.
        waitFor { (list(libs.window.decorView)?.adapter?.itemCount ?: 0) > 1 }
    }

    @Test
    fun theChosenReminderFrequencyIsShownAndScheduled() {
        val settings = launch(SettingsActivity::class.java)
        settings.click(R.id.buttonStudyReminderFrequency)
        val request = startedFrom(settings)
        val picker = launch(ReminderFrequencyActivity::class.java, request)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // Row 2 is the weekly choice; the same index 2 is expected in the job's "frequency" extra
        // below.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val shadow = shadowOf(picker)
        // The picker's result is handed to settings by hand, because the two activities are built
        // separately and no result would reach settings otherwise.
        shadowOf(settings).receiveResult(request, shadow.resultCode, shadow.resultIntent)

        assertEquals("Weekly", settings.findViewById<TextView>(R.id.textStudyReminderFrequency).text)
        // single() fails on zero or several reminder jobs, so choosing a frequency must leave
        // exactly one scheduled.
        val job = JobManager.instance().getAllJobRequestsForTag("StudyReminderJob").single()
        assertEquals(2, job.extras.getInt("frequency", 0))
    }

    @Test
    fun resetProgressClearsTheExamHistory() {
        io {
            val exam = ExamRepository.generateExam(ExamConfig.createDefault(), Tier.FREE).blockingGet()
            ExamRepository.gradeInProgressExam(exam.exam, exam.questions, false).blockingGet()
        }
        val settings = launch(SettingsActivity::class.java)
        settings.click(R.id.buttonResetProgress)
        confirmDialog()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        // Empty right after the reset, and again after unpinning, the sync tasks and a full sync,
        // so the reset must reach the backend and not only the local store.
        assertTrue(io { ExamRepository.loadExams().blockingGet() }.isEmpty())
        App.instance.syncManager.run { io { unpinContent(); runSyncTasks(); syncAll().blockingAwait(); 0 } }
        assertTrue(io { ExamRepository.loadExams().blockingGet() }.isEmpty())
    }

    @Test
    fun aMajorVersionFromTheListIsInstalledAfterConfirming() {
        val settings = launch(SettingsActivity::class.java)
        val list = settings.findViewById<RecyclerView>(R.id.listVersions)
        waitFor { list.childCount == 2 }  // one row per major version: 2.0.0 and the installed 1.0.0
        list.getChildAt(0).performClick()
        confirmDialog()
        // The update screen runs from the intent settings started and must end by opening the
        // dashboard.
        val update = launch(RemoteContentUpdateActivity::class.java, startedFrom(settings))
        assertEquals(DashboardActivity::class.java.name, startedFrom(update).component!!.className)
        assertEquals("2.0.0", io { QuestionCache.fetchCurrentSet().blockingGet().version })
        // Version 2.0.0 must be current and its question "CEH-027" present in the cache.
        assertTrue(io { QuestionCache.allQuestions.blockingGet() }.containsKey("CEH-027"))
    }
}
