package com.cyriro.analytics2

import com.evernote.android.job.DailyJob
import com.evernote.android.job.DailyJob.DailyJobResult
import com.evernote.android.job.Job.Params
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit

class DailySyncJob : DailyJob() {
    override fun onRunDailyJob(params: Params): DailyJobResult {
        throw AbstractMethodError()
    }

    companion object DailySyncScheduler {
        fun hasPendingJob() = JobManager.instance().getAllJobsForTag("DailySyncJob").isNotEmpty()

        fun schedule() {
            DailyJob.schedule(JobRequest.Builder("DailySyncJob"),
                    TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(6))
        }
    }
}
