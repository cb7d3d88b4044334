package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobManager
import com.cyriro.App

class CreateAccountReminderJob : Job() {
    override fun onRunJob(params: Params): Result {
        App.instance().userPreferences().setShouldPromptCreateAccount(true)
        return Result.SUCCESS
    }

    companion object CreateAccountReminderScheduler {
        fun cancel() {
            JobManager.instance().cancelAllForTag("CreateAccountReminderJob")
        }
    }
}
