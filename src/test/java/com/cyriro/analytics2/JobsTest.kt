/*
 * Tests the scheduled background jobs. Each test schedules a job through its own schedule call,
 * then runs the pending request at once through android-job's JobProxy.Common rather than waiting
 * for the scheduler. It then checks what the job left behind: posted notifications, the delay of
 * the next request under the same tag, exams in the store, files on disk, or flags on the app
 * metadata. Jobs that touch the store run inside io, so their work and blockingGet calls stay off
 * the main thread. runPending is also used by the dashboard tests.
 */
package com.cyriro.analytics2

import android.app.NotificationManager
import android.content.Context
import com.cyriro.App
import com.cyriro.Backend
import com.cyriro.account.ImageDirectory
import com.cyriro.account.NotificationHelper
import com.cyriro.billing.Tier
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.exam.ExamConfig
import com.cyriro.io
import com.cyriro.signInWithBank
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/** Runs the one job scheduled under [tag] as android-job would. */
internal fun runPending(tag: String) {
    // single() throws when no request, or more than one, is scheduled for the tag, so a test that
    // forgot to schedule, or scheduled twice, fails here instead of running some other job.
    val request = JobManager.instance().getAllJobRequestsForTag(tag).single()
    // The request's own jobId is used to rebuild the pending request; the !! fails the test if
    // android-job no longer lists it as pending.
    val common = JobProxy.Common(App.instance, JobCat("test"), request.jobId)
    common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
}

/** The background jobs as android-job runs them: each tag makes its job, and each job does its work. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The cast gives access to App members such as appId, which the daily sync test sends with its
     * exam.
     */
    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Only each notification's content title is collected, so assertions compare titles and ignore
     * the body text.
     */
    private fun notificationTexts(): List<String> =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { shadowOf(it).contentTitle.toString() }

    @Test
    fun aReminderShowsItsNotificationAndComesBackAtItsFrequency() {
        // The time is five minutes ahead and the last argument is 1. After the run, the test
        // expects a fresh request under the same tag roughly a day out.
        ReminderJob.schedule("StudyReminderJob", "Study", "Practice now", Calendar.getInstance().apply { add(Calendar.MINUTE, 5) }, 1)
        runPending("StudyReminderJob")

        assertEquals(listOf("Study"), notificationTexts())
        // startMs is the delay from scheduling. Requiring more than 23 hours (23 * 3600_000 ms)
        // leaves room below 24 hours for time spent in the test.
        val next = JobManager.instance().getAllJobRequestsForTag("StudyReminderJob").single()
        assertTrue(next.startMs > 23 * 3600_000L)
    }

    @Test
    fun aReminderTimeThatHasPassedIsTakenTomorrowAtThatTime() {
        // Two hours ago, so the reminder must roll over to the next day. At 14:00 the target is
        // 12:00, which is taken tomorrow at 12:00, a 22-hour delay. The 21–23 hour window absorbs
        // minute rounding.
        val at = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -2) }
        ReminderJob.schedule("ExamDayReminderJob", "Exam", "Today", at, 0)
        val delay = JobManager.instance().getAllJobRequestsForTag("ExamDayReminderJob").single().startMs
        assertTrue(delay in 21 * 3600_000L..23 * 3600_000L)
    }

    @Test
    fun theQuestionOfTheDayReminderIsAtNineInTheDevicesTimeZone() {
        val zone = TimeZone.getDefault()
        // Setting the default zone away from the machine's own shows that nine o'clock is computed
        // in the device zone. The finally block restores the old zone so later tests in the same
        // JVM are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            NotificationHelper.setQotdEnabled(UserAppMetadata(), true)
            val delay = JobManager.instance().getAllJobRequestsForTag("QOTDReminderJob").single().startMs
            // Adding the delay to now and reading the hour in the still-swapped default zone gives
            // the local firing hour.
            val at = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + delay }
            assertEquals(9, at.get(Calendar.HOUR_OF_DAY))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theDailySyncBringsBackAnExamTakenOnAnotherDevice() {
        val user = signInWithBank()
        // The exam is written straight to the backend with this user's session token and an empty
        // answers list, so the local store knows nothing of it until the sync job pulls it down.
        Backend.post("functions/recordQuizAnswers", JSONObject()
            .put("exam", JSONObject().put("examDate", System.currentTimeMillis()).put("examType", app.appId))
            .put("answers", org.json.JSONArray()), user.sessionToken)
        DailySyncJob.schedule()
        io { runPending("DailySyncJob") }
        assertEquals(1, io { ExamRepository.loadExams().blockingGet().size })
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("DailySyncJob").size) // again tomorrow
    }

    @Test
    fun theImagesOfAVersionAreTransferred() {
        TransferImagesJob.schedule("2.0.0")
        io { runPending("TransferImagesJob") }
        // The transfer for version "2.0.0" is expected to write this image under the app's image
        // directory.
        assertTrue(File(ImageDirectory.getImageDirectory(app), "cloud/shared-responsibility.png").exists())
    }

    @Test
    fun afterAnExamThatAnsweredEveryFreeQuestionItsFlagIsSet() {
        signInWithBank()
        io {
            // A count of 50 exceeds the 23 questions of the shipped bank, so the free-tier exam
            // takes every free question. Each gets a placeholder answer, so all are answered
            // whatever their correctness.
            val generated = ExamRepository.generateExam(ExamConfig.createDefault().apply { questionCount = 50 }, Tier.FREE).blockingGet()
            generated.questions.forEach { it.answersJson = "x" }
            ExamRepository.gradeInProgressExam(generated.exam, generated.questions, false).blockingGet()
        }
        SyncAfterExamJob.schedule()
        io { runPending("SyncAfterExamJob") }
        // Only the free flag is expected to flip, because only free-tier questions were answered.
        assertTrue(AccountManager.appMetadata!!.isExperiencedAllFreeQuestions)
        assertFalse(AccountManager.appMetadata!!.isExperiencedAllClassicQuestions)
    }
}
