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

class SyncAfterExamJob : Job() {
    override fun onRunJob(params: Params): Result {
        p.a.a.a("Running SyncAfterExamJob")

        try {
            AccountManager.ensureSynced().execute()

            IntercomManager.registerUser().login()

            AccountManager.getAppMetadata()?.also {
                var shouldSave = false

                if (QuestionMetricsCache.instance.hasAnsweredAll(freeOnly = true, isRetry = false, isSkipped = false).blockingGet() && !it.isExperiencedAllFreeQuestions) {
                    it.isExperiencedAllFreeQuestions = true
                    shouldSave = true
                }

                if (QuestionMetricsCache.instance.hasAnsweredAll(freeOnly = true, isRetry = true, isSkipped = false).blockingGet() && !it.isExperiencedAllClassicQuestions) {
                    it.isExperiencedAllClassicQuestions = true
                    EventBusHelper.post(ProgressEvent())
                    shouldSave = true
                }

                if (shouldSave) {
                    AccountManager.cacheAppMetadata(it)
                }
            }
        } catch (e: Exception) {
            p.a.a.a(e)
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
