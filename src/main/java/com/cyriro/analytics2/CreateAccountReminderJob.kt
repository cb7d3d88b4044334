/*
 * Schedules a one-off job a day ahead that, when it runs, only sets a preference flag so the app
 * prompts the anonymous user to create an account; it shows nothing itself.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit
import com.cyriro.App

class CreateAccountReminderJob : Job() {
    override fun onRunJob(params: Params): Result {
        App.instance.preferences.shouldPromptCreateAccount = true
        return Result.SUCCESS
    }

    companion object CreateAccountReminderScheduler {
        /** Prompts the anonymous user to create an account a day from now. */
        fun scheduleJob() {
            // Cancelling first means repeated calls restart the one-day countdown instead of
            // adding another pending request for this tag.
            cancel()
            JobRequest.Builder("CreateAccountReminderJob").setExact(TimeUnit.DAYS.toMillis(1)).build().schedule()
        }

        fun cancel() {
            JobManager.instance().cancelAllForTag("CreateAccountReminderJob")
        }
    }
}
