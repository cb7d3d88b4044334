/*
 * Schedules a one-off job inside a six-hour window; when it runs it sets a preference flag to ask
 * whether the user passed the exam and posts a notification with that title and message. The
 * private TAG serves both as the job tag and as the notification tag.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.account.NotificationHelper
import com.cyriro.ceh.R
import java.util.concurrent.TimeUnit

class PromptPassFailJob : Job() {
    override fun onRunJob(params: Params): Result {
        App.instance.preferences.shouldPromptPassFail = true

        context.also {
            NotificationHelper.show(it,
                    it.getString(R.string.pass_exam_title),
                    it.getString(R.string.pass_exam_message),
                    TAG)
        }
        return Result.SUCCESS
    }

    companion object PromptPassFailScheduler {
        private const val TAG = "PromptPassFailJob"

        private fun cancel() {
            JobManager.instance().cancelAllForTag(TAG)
        }

        fun schedule(startMs: Long) {
            // startMs is an offset from scheduling time, as the library's execution window
            // expects; for example, a start of 2 hours gives a window from 2 to 8 hours out.
            val endMs = startMs + TimeUnit.HOURS.toMillis(6)

            // Cancelling first makes a new call replace any pending prompt rather than stack a
            // second one.
            cancel()

            JobRequest.Builder(TAG)
                    .setExecutionWindow(startMs, endMs)
                    .build()
                    .schedule()
        }
    }
}
