/*
 * Runs straight after an exam to make sure account data is synced, registers the user with
 * IntercomManager, then records in the app metadata the first time every free question and every
 * classic question has been answered. Each step blocks in turn; any failure is logged and the job
 * still returns SUCCESS.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobRequest
import com.cyriro.account.EventBusHelper
import com.cyriro.account.IntercomManager
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.event.ProgressEvent
import timber.log.Timber

class SyncAfterExamJob : Job() {
    override fun onRunJob(params: Params): Result {
        Timber.d("Running SyncAfterExamJob")

        try {
            // Steps run in order and block, so an error in the sync skips registration and every
            // metadata update.
            AccountManager.ensureSynced().blockingAwait()

            IntercomManager.registerUser().blockingAwait()

            // With no cached metadata, no flags are checked or saved.
            AccountManager.appMetadata?.also {
                var shouldSave = false

                // The flag is only set when it was false, so later runs skip this branch and don't
                // trigger another save.
                if (QuestionMetricsCache.hasAnsweredAll(freeAnswered = true, classicAnswered = false, ultimateAnswered = false).blockingGet() && !it.isExperiencedAllFreeQuestions) {
                    it.isExperiencedAllFreeQuestions = true
                    shouldSave = true
                }

                // ProgressEvent is posted only on the change to classic-complete, so listeners get
                // it once per metadata state.
                if (QuestionMetricsCache.hasAnsweredAll(freeAnswered = true, classicAnswered = true, ultimateAnswered = false).blockingGet() && !it.isExperiencedAllClassicQuestions) {
                    it.isExperiencedAllClassicQuestions = true
                    EventBusHelper.post(ProgressEvent())
                    shouldSave = true
                }

                // Writes only when a flag changed, avoiding a save on every run.
                if (shouldSave) {
                    AccountManager.cacheAppMetadata(it)
                }
            }
        } catch (e: Exception) {
            // The error is logged and SUCCESS is still returned below.
            Timber.e(e)
        }

        return Result.SUCCESS
    }

    companion object SyncAfterExamScheduler {
        private const val TAG = "SyncAfterExamJob"

        fun schedule() {
            JobRequest.Builder(TAG)
                    .startNow()
                    .build()
                    .schedule()
        }
    }
}
