/*
 * Runs the full sync as an Android-Job job that starts right away. The companion schedules it and
 * checks for a pending request by its tag.
 */
package com.cyriro.network

import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import timber.log.Timber

/** The sync run once when the app starts. */
class StartupJob : Job() {
    override fun onRunJob(params: Params): Result {
        // When offline, the sync is skipped and the job still reports SUCCESS.
        if (ConnectivityChecker.isConnected(context)) {
            try {
                // blockingAwait holds this job's thread until the sync completes, and an error
                // from it gives FAILURE.
                App.instance.syncManager.syncAll().blockingAwait()
            } catch (e: Exception) {
                Timber.e(e)
                return Result.FAILURE
            }
        }
        return Result.SUCCESS
    }

    companion object StartupScheduler {
        const val TAG = "StartupJob"

        fun isScheduled() = JobManager.instance().getAllJobRequestsForTag(TAG).isNotEmpty()

        fun schedule() {
            JobRequest.Builder(TAG)
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
