/*
 * Builds the app's dialogs on a given Context and shows each one at once. The exam-date and
 * reminder-time pickers write the user's choice into the passed UserAppMetadata and then call
 * back. showExamDatePicker reuses showDatePicker and adds a Clear button through its configure
 * hook. showQotdRemindersEnabled opens showQotdPicker when the user asks to change the time.
 */
package com.cyriro.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.cyriro.account.DateFormatters
import com.cyriro.account.NotificationHelper
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.dialog.LoadingDialog
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import java.util.Calendar

/** The app's dialogs. */
object DialogFactory {

    /** Shows the loading dialog with [message]. */
    fun showLoading(context: Context, message: String? = null, cancellable: Boolean = false): LoadingDialog =
        LoadingDialog.Builder(context).apply { message?.let { setMessage(it) } }
            .setCancelable(cancellable).build().also { it.show() }

    /**
     * Each row reads as the name followed by the version in brackets, such as "Beta (3)". which is
     * the row index, so it maps straight back into versions, and back or outside taps don't close
     * the dialog.
     */
    fun showVersionPicker(context: Context, manifest: VersionManifest, onPick: (Version) -> Unit) {
        val versions = manifest.versions.orEmpty()
        AlertDialog.Builder(context)
            .setTitle(R.string.choose_version)
            .setItems(versions.map { "${it.name} (${it.version})" }.toTypedArray()) { _, which -> onPick(versions[which]) }
            .setCancelable(false)
            .show()
    }

    /** Picks a date, starting at [calendar]; [onPicked] gets the year, month and day. */
    fun showDatePicker(fragmentManager: FragmentManager?, calendar: Calendar, context: Context? = null,
                       configure: DatePickerDialog.() -> Unit = {}, onPicked: (Int, Int, Int) -> Unit): Dialog =
        DatePickerDialog(context ?: fragmentManager!!.fragments.first().requireContext(), { _, year, month, day -> onPicked(year, month, day) },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).also { it.configure(); it.show() }

    /** Picks the user's exam date: [onSet] after a date is saved, [onCleared] after it is removed. */
    fun showExamDatePicker(context: Context, fragmentManager: FragmentManager, profile: UserAppMetadata,
                           onSet: () -> Unit, onCleared: () -> Unit): Dialog {
        // Opens on the saved exam date if there is one, otherwise on today.
        val calendar = Calendar.getInstance()
        profile.scheduledExamDate?.let { calendar.time = it }
        // On OK, the picked day is stored at 09:00:00 local time, with the month 0-based as
        // DatePickerDialog gives it, and the profile is cached before onSet runs.
        return showDatePicker(fragmentManager, calendar, context, {
            // Added through configure before show, so it appears on the dialog; it erases the date
            // and caches the profile before onCleared runs.
            setButton(Dialog.BUTTON_NEUTRAL, context.getString(R.string.clear)) { _, _ ->
                profile.scheduledExamDate = null
                AccountManager.cacheAppMetadata(profile)
                onCleared()
            }
        }) { year, month, day ->
            profile.scheduledExamDate = Calendar.getInstance().apply { set(year, month, day, 9, 0, 0) }.time
            AccountManager.cacheAppMetadata(profile)
            onSet()
        }
    }

    /** Picks the time of the daily question-of-the-day reminder and turns the reminder on. */
    fun showQotdPicker(context: Context, profile: UserAppMetadata, onPicked: (Long) -> Unit): Dialog {
        // With no saved reminder time, the picker opens at 9:00, a value built by the same
        // DateFormatters.toTimeMillis that stores the pick.
        val calendar = DateFormatters.toCalendar(profile.qotdTime ?: DateFormatters.toTimeMillis(9, 0))
        // false selects a 12-hour clock. A pick stores the time on the profile and switches the
        // reminder on before onPicked receives the same value.
        return TimePickerDialog(context, { _, hour, minute ->
            val time = DateFormatters.toTimeMillis(hour, minute)
            profile.qotdTime = time
            NotificationHelper.setQotdEnabled(profile, true)
            onPicked(time)
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).also { it.show() }
    }

    /** Tells the user that the daily reminder is on, and offers to change its time. */
    fun showQotdRemindersEnabled(context: Context, profile: UserAppMetadata, onDone: () -> Unit): Dialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.qotd_reminders_enabled)
            .setMessage(R.string.qotd_reminders_enabled_message)
            .setPositiveButton(R.string.ok) { _, _ -> onDone() }
            .setNeutralButton(R.string.change_time) { _, _ -> showQotdPicker(context, profile) { onDone() } }
            .show()
}
