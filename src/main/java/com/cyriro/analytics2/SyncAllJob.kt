/*
 * One-off job, started immediately, that runs a full sync and then user registration, blocking
 * until both finish.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobRequest
import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.IntercomManager
import timber.log.Timber

class SyncAllJob : Job() {
    override fun onRunJob(params: Params): Result {
        Timber.d("Running SyncAllJob")

        // Offline runs skip both steps and still return SUCCESS.
        if (ConnectivityChecker.isConnected(context)) {
            try {
                App.instance.syncManager.syncAll().blockingAwait()

                IntercomManager.registerUser().blockingAwait()
            } catch (e: Exception) {
                // Any error in either step returns FAILURE, and a failed sync skips registration.
                return Result.FAILURE
            }
        }

        return Result.SUCCESS
    }

    companion object SyncAllScheduler {
        private const val TAG = "SyncAllJob"

        fun schedule() {
            JobRequest.Builder(TAG)
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
