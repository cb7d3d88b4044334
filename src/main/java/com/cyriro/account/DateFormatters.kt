package com.cyriro.account

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateFormatters {
    val dateFormat: DateFormat = SimpleDateFormat("MMM d, yyyy", Locale.US)

    val shortDate: DateFormat = SimpleDateFormat("M/d/yy", Locale.US)

    fun displayFormat(): DateFormat = SimpleDateFormat("MMMM d, yyyy", Locale.US)

    fun formatDate(date: Date): String = dateFormat.format(date)

    /** Whole days from [from] to [to], negative when [to] is earlier. */
    fun daysBetween(to: Date, from: Date): Long = TimeUnit.MILLISECONDS.toDays(to.time - from.time)

    /** Days from now until [date], 0 when there is none. */
    fun daysLeft(date: Date?): Int = date?.let { daysBetween(it, Date()).toInt() } ?: 0

    /** A calendar at the time of day that [timeMillis] holds. */
    fun toCalendar(timeMillis: Long): Calendar = Calendar.getInstance().apply { this.timeInMillis = timeMillis }

    fun toTimeMillis(hourOfDay: Int, minute: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hourOfDay)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
