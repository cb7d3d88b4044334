/*
 * Tests DashboardActivity and the screens it opens, mostly for a user signed in with the shipped
 * bank. settle idles the main looper up to 60 times, 100 ms apart, and stops early once its
 * condition holds. With the default condition it runs the whole six seconds. started reads the
 * next started activity's class name, which consumes that intent. Tests cover the exam numbers,
 * the swipe-stack cards, the drawer destinations for signed-in and anonymous users, the exam-date
 * dialog, and the pass/fail prompt job with PassExamActivity's three answers.
 */
package com.cyriro.feature.dashboard

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.Backend
import com.cyriro.account.NotificationHelper
import com.cyriro.account.SocialAccountManager
import com.cyriro.analytics2.CreateAccountReminderJob
import com.cyriro.analytics2.runPending
import com.cyriro.feature.login.AuthActivity
import com.cyriro.account.DateFormatters
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.model.QuestionType
import com.cyriro.core.toQuestionType
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.io
import com.cyriro.signInWithBank
import com.evernote.android.job.JobManager
import com.google.android.material.navigation.NavigationView
import link.fls.swipestack.SwipeStack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** The dashboard and the screens it opens, signed in with the shipped bank. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private fun settle(until: () -> Boolean = { false }) {
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(100) }
    }

    /**
     * Built with setup() but not made visible, then settled so background loads can land before
     * the test reads views.
     */
    private fun dashboard(): DashboardActivity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get().also { settle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so a second call yields the
     * following start or null.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun showsTheNumbersOfAGradedExam() {
        signInWithBank()
        val total = io {
            // A two-question free exam with one right and one wrong answer. The dashboard should
            // show 1 correct and 2 attempted, leave the free total minus 2 remaining, and put 50%
            // on the first list row.
            val exam = ExamRepository.generateExam(ExamConfig(questionCount = 2), Tier.FREE).blockingGet()
            val first = QuestionCache.getQuestionBySerial(exam.questions[0].questionId).blockingGet()
            exam.questions[0].answersJson = first.answer
            exam.questions[1].answersJson = "not an answer"
            ExamRepository.gradeInProgressExam(exam.exam, exam.questions, false).blockingGet()
            QuestionCache.allQuestions.blockingGet().values.count { it.toQuestionType() == QuestionType.FREE }
        }
        val activity = dashboard()
        // Waits for the attempted count because the numbers load after the activity starts.
        settle { activity.text(R.id.textAttempted) == "2" }
        assertEquals(listOf("1", "2", "${total - 2}"), listOf(R.id.textCorrect, R.id.textAttempted, R.id.textRemaining).map { activity.text(it) })
        val list = activity.findViewById<RecyclerView>(R.id.list)
        assertEquals("50%", list.getChildAt(0).findViewById<TextView>(R.id.textPercent).text.toString())
    }

    @Test
    fun aCardOpensItsScreenAndItsCloseRemovesIt() {
        signInWithBank()
        // Forces the first-launch flag so the intro card is shown next to the question-of-the-day
        // card.
        AccountManager.appMetadata!!.shouldShowFirstLaunchMessage = true
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val activity = controller.get().also { settle() }
        val stack = activity.findViewById<SwipeStack>(R.id.swipeStack)
        fun titles() = (0 until stack.childCount).map { stack.getChildAt(it).findViewById<TextView>(R.id.textCardTitle).text.toString() }
        assertEquals(listOf(activity.getString(R.string.dashboard_intro_title), activity.getString(R.string.qotd_question_ready)), titles())

        // The last child is the top card, the question-of-the-day one, and tapping it is expected
        // to start PracticeActivity.
        stack.getChildAt(stack.childCount - 1).performClick()
        assertEquals(PracticeActivity::class.java.name, activity.started())
        stack.getChildAt(0).findViewById<View>(R.id.buttonCloseCard).performClick()
        assertEquals(0, stack.childCount)
        // After the question card is opened and the intro card closed, the stack is empty and the
        // first-launch flag is cleared.
        assertFalse(AccountManager.appMetadata!!.shouldShowFirstLaunchMessage)

        // Pausing and resuming rebuilds the cards; none returns, so closing the intro card lasts.
        controller.pause().resume()
        settle()
        assertEquals(listOf<String>(), titles())
    }

    @Test
    fun theDrawerOpensEachDestination() {
        signInWithBank()
        // Triggers the drawer item through the menu, settles, and returns the class the activity
        // started, or null if none.
        fun open(activity: Activity, item: Int): String? {
            activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
            settle()
            return activity.started()
        }
        assertEquals(PracticeActivity::class.java.name, open(dashboard(), R.id.nav_practice))
        assertEquals(ExamReadinessActivity::class.java.name, open(dashboard(), R.id.nav_exam_readiness))
        assertEquals(SettingsActivity::class.java.name, open(dashboard(), R.id.nav_settings))
        open(dashboard(), R.id.nav_help) // Intercom's help centre, which answers in the log with no Intercom server here
        assertTrue(ShadowLog.getLogs().any { Regex("Help ?Center").containsMatchIn(it.msg) })
        val practice = Robolectric.buildActivity(PracticeActivity::class.java, PracticeActivity.createIntent(App.instance)).setup().get()
        // Choosing the dashboard from PracticeActivity starts the dashboard and finishes
        // PracticeActivity.
        assertEquals(DashboardActivity::class.java.name, open(practice, R.id.nav_dashboard))
        assertTrue(practice.isFinishing)

        // An anonymous user must see the log-in/create-account item, and it opens ProfileActivity.
        io { AccountManager.setCurrentUser(AccountManager.createAnonymousUser().blockingGet()) }
        val anonymous = dashboard()
        val logIn = anonymous.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_login_create_account)
        assertTrue(logIn.isVisible)
        assertEquals(ProfileActivity::class.java.name, open(anonymous, R.id.nav_login_create_account))
        // Signing up while the dashboard is still open must hide the item; settle polls until it
        // disappears.
        io { SocialAccountManager.signUp(AccountManager.signUp(Backend.newEmail(), "secret1", Backend.newEmail()).blockingGet()).blockingAwait() }
        settle { !logIn.isVisible }
        assertFalse(logIn.isVisible)
    }

    @Test
    fun anAnonymousUserIsAskedToCreateAnAccount() {
        io {
            AccountManager.setCurrentUser(AccountManager.createAnonymousUser().blockingGet())
            QuestionCache.syncUserMetadata(App.instance).blockingGet()
        }
        // Running the reminder job as android-job would is what puts the create-account card into
        // the stack.
        CreateAccountReminderJob.scheduleJob()
        runPending("CreateAccountReminderJob")
        val activity = dashboard()
        val stack = activity.findViewById<SwipeStack>(R.id.swipeStack)
        fun top() = stack.getChildAt(stack.childCount - 1)
        val title = activity.getString(R.string.card_create_account_title)
        // Each pass closes the top card unless it is the create-account card. Passes as many as
        // there are cards leave that card on top when it is present.
        repeat(stack.childCount) { if (top().findViewById<TextView>(R.id.textCardTitle).text != title) top().findViewById<View>(R.id.buttonCloseCard).performClick() }
        top().performClick()
        val next = shadowOf(activity).nextStartedActivity
        // The card opens AuthActivity with its "mode" extra set to "sign up deferred".
        assertEquals(AuthActivity::class.java.name to "sign up deferred", next.component!!.className to next.getStringExtra("mode"))
    }

    @Test
    fun theExamDateDialogSetsAndClearsTheDate() {
        signInWithBank()
        val activity = dashboard()
        // With no exam date set, the field shows the tap-to-set text.
        assertEquals(activity.getString(R.string.tap_to_set), activity.text(R.id.textDaysUntilExam))
        activity.findViewById<View>(R.id.rootDaysUntilExam).performClick()
        settle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Thirty days ahead is confirmed with the positive button, so the field shows that date
        // formatted. The neutral button then clears it back to the tap-to-set text.
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 30) }
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(DateFormatters.formatDate(date.time), activity.text(R.id.textDaysUntilExam))
        activity.findViewById<View>(R.id.rootDaysUntilExam).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertEquals(activity.getString(R.string.tap_to_set), activity.text(R.id.textDaysUntilExam))
    }

    @Test
    fun theDashboardAsksWhetherTheExamWasPassed() {
        signInWithBank()
        val profile = AccountManager.appMetadata!!
        NotificationHelper.scheduleNotifications(profile) // no exam date: 30 days after the first launch
        // More than 29 days allows for the first launch having just happened.
        assertTrue(JobManager.instance().getAllJobRequestsForTag("PromptPassFailJob").single().startMs > TimeUnit.DAYS.toMillis(29))
        profile.scheduledExamDate = Date()
        NotificationHelper.scheduleNotifications(profile) // a day after the exam
        assertTrue(JobManager.instance().getAllJobRequestsForTag("PromptPassFailJob").single().startMs <= TimeUnit.DAYS.toMillis(1))
        // Running the job makes the next dashboard start PassExamActivity and clears the prompt
        // preference.
        runPending("PromptPassFailJob")
        assertEquals(PassExamActivity::class.java.name, dashboard().started())
        assertFalse(App.instance.preferences.shouldPromptPassFail)

        val failed = Robolectric.buildActivity(PassExamActivity::class.java).setup().get()
        // Answering "failed" reveals the failed section, whose helpful-info button opens
        // HelpfulInfoActivity.
        failed.findViewById<View>(R.id.buttonFailed).performClick()
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.rootFailed).visibility)
        failed.findViewById<View>(R.id.buttonHelpfulInfo).performClick()
        assertEquals(HelpfulInfoActivity::class.java.name, failed.started())

        val notSure = Robolectric.buildActivity(PassExamActivity::class.java).setup().get()
        // "Not sure" finishes the screen and reschedules the prompt exactly seven days out.
        notSure.findViewById<View>(R.id.buttonNotSure).performClick()
        assertTrue(notSure.isFinishing)
        val request = JobManager.instance().getAllJobRequestsForTag("PromptPassFailJob").single()
        assertEquals(TimeUnit.DAYS.toMillis(7), request.startMs)
    }
}
