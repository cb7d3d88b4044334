/*
 * Shows a scheduled notification whose title, message and repeat frequency travel in the job
 * request extras, and for repeating reminders schedules the next occurrence from inside the
 * running job. The request tag doubles as the notification tag, so several reminder tags share
 * this class, and cancel by tag stops a chain.
 */
package com.cyriro.analytics2

import com.evernote.android.job.Job
import com.evernote.android.job.Job.Params
import com.evernote.android.job.Job.Result
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.cyriro.account.NotificationHelper
import java.util.Calendar
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ReminderJob : Job() {
    override fun onRunJob(params: Params): Result {
        // The tag is reused for the notification and for the next run, keeping the chain under one
        // tag.
        val id = params.tag
        val title = params.extras.getString("title", null)
        val message = params.extras.getString("message", null)
        val frequency = params.extras.getInt("frequency", 0)

        // If title or message is missing, nothing is shown and no next run is scheduled, which
        // ends a repeating chain.
        if (id != null && title != null && message != null) {
            context.also {
                NotificationHelper.show(it, title, message, id)
            }

            // frequency: 0 = once, 1 = daily, 2 = weekly, 3 = monthly
            if (frequency != 0) {
                // The next time counts from when the job actually ran, so a late run shifts every
                // later occurrence by the same amount.
                val calendar = Calendar.getInstance()

                when (frequency) {
                    1 -> calendar.add(Calendar.DAY_OF_YEAR, 1)
                    2 -> calendar.add(Calendar.DAY_OF_YEAR, 7)
                    // Calendar clamps the day of month, e.g. January 31 plus one month becomes the
                    // last day of February.
                    3 -> calendar.add(Calendar.MONTH, 1)
                }

                ReminderJob.ReminderScheduler.schedule(id, title, message, calendar, frequency)
            }
        }
        return Result.SUCCESS
    }

    companion object ReminderScheduler {
        fun schedule(tag: String, title: String, message: String, at: Calendar, frequency: Int) {
            val extras = PersistableBundleCompat().apply {
                putString("title", title)
                putString("message", message)
                putInt("frequency", frequency)
            }

            val now = Calendar.getInstance()
            // Difference in milliseconds between the requested time and now; it is negative for a
            // past time.
            val diff = at.timeInMillis - now.timeInMillis

            // Times at or before now move 24 hours ahead: a time 2 hours ago gives diff -7,200,000
            // and an offset of 79,200,000 ms, about 22 hours from now.
            val offset = if (diff > 0) {
                diff
            } else {
                Timber.d("Time is before now, adding a day")
                diff + TimeUnit.HOURS.toMillis(24)
            }

            // Nothing here cancels earlier requests for this tag; callers that want to replace a
            // reminder call cancel first.
            JobRequest.Builder(tag)
                    .setExtras(extras)
                    .setExact(offset)
                    .build()
                    .schedule()
        }

        fun cancel(tag: String) {
            JobManager.instance().cancelAllForTag(tag)
        }
    }
}
