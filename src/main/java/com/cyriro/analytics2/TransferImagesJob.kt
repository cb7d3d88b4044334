/*
 * Syncs content images for one version in a one-off job started at once; schedule puts the version
 * in the extras and the job reads it back.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.App
import timber.log.Timber

class TransferImagesJob : Job() {
    override fun onRunJob(params: Params): Result {
        // Without a version extra the job does nothing and returns SUCCESS.
        params.extras.getString("version", null)?.also { version ->
            Timber.d("Starting transfer of images for version: $version")

            // A non-null result from the image sync is logged as an error; the job returns SUCCESS
            // either way.
            App.instance.contentUpdater.syncImages(version).blockingGet().also {
                if (it != null) {
                    Timber.e(it)
                }
            }
        }
        return Result.SUCCESS
    }

    companion object TransferImagesScheduler {
        private const val TAG = "TransferImagesJob"

        fun schedule(version: String) {
            JobRequest.Builder(TAG).apply {
                setExtras(PersistableBundleCompat().apply {
                    putString("version", version)
                })

                startNow()
            }.build().schedule()
        }
    }
}
