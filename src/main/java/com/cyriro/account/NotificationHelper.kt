package com.cyriro.account

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.cyriro.analytics2.PromptPassFailJob
import com.cyriro.analytics2.ReminderJob
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.UserAppMetadata
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** The app's local notifications: reminders and prompts. */
object NotificationHelper {
    private const val CHANNEL = "reminders"

    /** Shows a notification that opens the app; [tag] identifies it, so a newer one replaces it. */
    fun show(context: Context, title: String, message: String, tag: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating the same channel again on each call is
        // harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // May be null, in which case the notification opens nothing when tapped.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(launch?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) })
            .build()
        // The same tag with id 0 replaces the earlier notification instead of adding another.
        manager.notify(tag, 0, notification)
    }

    /** Schedules the reminders the user's settings ask for, and cancels the others. */
    fun scheduleNotifications(profile: UserAppMetadata) {
        val context = App.instance
        // Each job is cancelled before it is scheduled, so a changed setting replaces it and a
        // turned-off one leaves no job.
        ReminderJob.cancel("StudyReminderJob")
        // A frequency of 0 means the study reminder is off.
        if (profile.studyTimeFrequency != 0) {
            ReminderJob.schedule("StudyReminderJob", context.getString(R.string.reminder_study_title),
                context.getString(R.string.reminder_study_message), atTimeOfDay(profile.studyNotificationTime), profile.studyTimeFrequency)
        }
        ReminderJob.cancel("QOTDReminderJob")
        if (profile.isQuestionsOfTheDay) {
            ReminderJob.schedule("QOTDReminderJob", context.getString(R.string.reminder_qotd_title),
                context.getString(R.string.reminder_qotd_message), atTimeOfDay(profile.qotdTime ?: DateFormatters.toTimeMillis(9, 0)), 1)
        }
        ReminderJob.cancel("ExamDayReminderJob")
        profile.scheduledExamDate?.let {
            val at = Calendar.getInstance().apply { time = it }
            // An exam date that has already passed gets no reminder.
            if (at.after(Calendar.getInstance())) {
                ReminderJob.schedule("ExamDayReminderJob", context.getString(R.string.reminder_exam_title),
                    context.getString(R.string.reminder_exam_message), at, 0)
            }
        }
        // The pass/fail survey: some days after the exam, else after the first launch
        val config = App.instance.config
        // The exam date wins when it and its day count are both set. Example: an exam date with 3
        // days configured gives exam + 3 days, whatever the install date.
        val promptAt = daysAfter(profile.scheduledExamDate, config.numberOfDaysAfterExamToPrompt)
            ?: daysAfter(profile.initialLaunchDate, config.numberOfDaysAfterInstallToPrompt)
        val now = System.currentTimeMillis()
        // A prompt time that has passed is not scheduled; the job takes a delay in ms from now.
        if (promptAt != null && promptAt > now) {
            PromptPassFailJob.schedule(promptAt - now)
        }
    }

    /** The time [days] days after [date], in ms; null without either. */
    private fun daysAfter(date: Date?, days: Int?): Long? =
        if (date != null && days != null) date.time + TimeUnit.DAYS.toMillis(days.toLong()) else null

    /** Turns the daily question-of-the-day reminder on or off. */
    fun setQotdEnabled(profile: UserAppMetadata, enabled: Boolean) {
        // Only cached locally here, not saved to the backend.
        profile.isQuestionsOfTheDay = enabled
        AccountManager.cacheAppMetadata(profile)
        scheduleNotifications(profile)
    }

    /** The next time today or tomorrow at the time of day that [timeOfDay] holds. */
    private fun atTimeOfDay(timeOfDay: Long): Calendar {
        // Only the hour and minute of timeOfDay are used.
        val time = DateFormatters.toCalendar(timeOfDay)
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY))
            set(Calendar.MINUTE, time.get(Calendar.MINUTE))
            set(Calendar.SECOND, 0)
            // Example: asked for 9:00 at 21:00, this gives 9:00 tomorrow.
            if (before(Calendar.getInstance())) add(Calendar.DAY_OF_YEAR, 1)
        }
    }
}
