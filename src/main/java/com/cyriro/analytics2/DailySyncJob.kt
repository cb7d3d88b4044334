/*
 * Runs a full sync once a day through the library's daily job, gated by a notBefore timestamp kept
 * in the request extras so the first real sync can be put off. schedule writes that timestamp and
 * asks for a daily window from 1 to 6 hours after midnight.
 */
package com.cyriro.analytics2

import com.evernote.android.job.DailyJob
import com.evernote.android.job.DailyJob.DailyJobResult
import com.evernote.android.job.Job.Params
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import java.util.concurrent.TimeUnit
import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.evernote.android.job.util.support.PersistableBundleCompat
import timber.log.Timber

class DailySyncJob : DailyJob() {
    /** Syncs the user's data from the backend once a day, from the first day the scheduler allowed. */
    override fun onRunDailyJob(params: Params): DailyJobResult {
        // A missing extra reads as 0, and delayMs 0 stores the scheduling time, so both pass the
        // time check. Offline or too-early runs skip the sync but still return SUCCESS.
        if (System.currentTimeMillis() >= params.extras.getLong("notBefore", 0) && ConnectivityChecker.isConnected(context)) {
            try {
                App.instance.syncManager.syncAll().blockingAwait()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        return DailyJobResult.SUCCESS
    }

    companion object DailySyncScheduler {
        fun hasPendingJob() = JobManager.instance().getAllJobsForTag("DailySyncJob").isNotEmpty()

        fun schedule(delayMs: Long = 0) {
            // Example: delayMs of 172,800,000 (two days) makes every nightly run before that
            // instant a no-op, though the job still fires each night.
            val extras = PersistableBundleCompat().apply { putLong("notBefore", System.currentTimeMillis() + delayMs) }
            DailyJob.schedule(JobRequest.Builder("DailySyncJob").setExtras(extras),
                    TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(6))
        }
    }
}
