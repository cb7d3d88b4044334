package com.cyriro.data.store

import android.content.Context
import com.cyriro.ceh.R

/** How often the study reminder comes: 0 never, 1 daily, 2 weekly, 3 monthly (as ReminderJob repeats it). */
object ReminderFrequency {
    fun getFrequencyLabel(context: Context, frequency: Int): String =
        context.resources.getStringArray(R.array.reminder_frequencies).getOrElse(frequency) { "" }
}
