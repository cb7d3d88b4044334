package com.cyriro.analytics2

import android.app.NotificationManager
import android.content.Context
import com.cyriro.App
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The background jobs as android-job runs them: each tag makes its job, and each job does its work. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    private fun runPending(tag: String) {
        val request = JobManager.instance().getAllJobRequestsForTag(tag).single()
        val common = JobProxy.Common(app, JobCat("test"), request.jobId)
        common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
    }

    private fun notificationTexts(): List<String> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { shadowOf(it).contentTitle.toString() }

    @Test
    fun aReminderShowsItsNotificationAndComesBackAtItsFrequency() {
        ReminderJob.schedule("StudyReminderJob", "Study", "Practice now", Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }, 1)
        runPending("StudyReminderJob")

        assertEquals(listOf("Study"), notificationTexts())
        val next = JobManager.instance().getAllJobRequestsForTag("StudyReminderJob").single()
        assertTrue(next.startMs > 23 * 3600_000L)
    }

    @Test
    fun aReminderTimeThatHasPassedIsTakenTomorrowAtThatTime() {
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -2) }
        ReminderJob.schedule("ExamDayReminderJob", "Exam", "Today", at, 0)
        val delay = JobManager.instance().getAllJobRequestsForTag("ExamDayReminderJob").single().startMs
        assertTrue(delay in 21 * 3600_000L..23 * 3600_000L)
    }

    @Test
    fun thePromptJobsSetTheirPrompts() {
        PromptPassFailJob.schedule(1)
        runPending("PromptPassFailJob")
        assertTrue(app.preferences.shouldPromptPassFail)
        assertEquals(listOf(app.getString(com.cyriro.ceh.R.string.pass_exam_title)), notificationTexts())

        CreateAccountReminderJob.scheduleJob()
        runPending("CreateAccountReminderJob")
        assertTrue(app.preferences.shouldPromptCreateAccount)
    }
}
