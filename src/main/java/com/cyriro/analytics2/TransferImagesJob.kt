package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.App

class TransferImagesJob : Job() {
    override fun onRunJob(params: Params): Result {
        params.extras.getString("version", null)?.also { version ->
            p.a.a.a("Starting transfer of images for version: $version")

            App.instance().imageRepository().transferImages(version).blockingGet().also {
                if (it != null) {
                    p.a.a.a(it)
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
