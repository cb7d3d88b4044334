/*
 * Maps the tag a job request was built with to a new job instance for the android-job library to
 * run; four reminder tags all share ReminderJob.
 */
package com.cyriro.analytics2

import com.cyriro.network.StartupJob
import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class AppJobCreator : JobCreator {
    /**
     * Each tag must match the string a scheduler passes to JobRequest.Builder; any tag not listed
     * falls through to null, so no job is created for it.
     */
    override fun create(tag: String): Job? = when (tag) {
        "QOTDReminderJob" -> ReminderJob()
        "CreateAccountReminderJob" -> CreateAccountReminderJob()
        "SyncAfterExamJob" -> SyncAfterExamJob()
        "ExamDayReminderJob" -> ReminderJob()
        "SyncAllJob" -> SyncAllJob()
        "TransferImagesJob" -> TransferImagesJob()
        "StudyReminderJob" -> ReminderJob()
        "PromptPassFailJob" -> PromptPassFailJob()
        "DailySyncJob" -> DailySyncJob()
        "StartupJob" -> StartupJob()
        "InactivityReminderJob" -> ReminderJob()
        else -> null
    }
}
