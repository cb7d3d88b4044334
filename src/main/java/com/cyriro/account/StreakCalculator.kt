package com.cyriro.account

import android.text.format.DateUtils
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QotdRepository
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.model.QuestionRecord
import java.util.Calendar
import java.util.Date

object StreakCalculator {

    /**
     * The number of days in a row, up to today or yesterday, on which a question of the day was answered.
     */
    fun calculateStreak(records: List<QuestionRecord>): Int {
        // Several answers on the same day count as one day.
        val days = records.mapNotNull { it.metric.qotdDate }.map { dayOf(it) }.toSet()
        var day = dayOf(Date())
        // A streak is not broken because today is not yet answered. Example: answers yesterday and
        // the day before, none today, gives 2. No records at all gives 0.
        if (day !in days) day -= 1
        var streak = 0
        while (day in days) {
            streak++
            day--
        }
        return streak
    }

    /** Whether today's question of the day has been answered. */
    fun isStreakActive(metadata: UserAppMetadata): Boolean {
        val answered = metadata.qotdAnswerDate ?: return false
        return dayOf(answered) == dayOf(Date())
    }

    /** Sets the date of the last answered question of the day from the answers. */
    fun recalculate(metadata: UserAppMetadata, settings: AppSettings) {
        // blockingGet blocks the calling thread until the stats are loaded.
        val records = QotdRepository.loadAnswerStats(0).blockingGet().questionRecords
        val last = records.mapNotNull { it.metric.qotdDate }.maxOrNull()
        // With no answered question of the day, the stored date is left unchanged.
        if (last != null) {
            metadata.qotdAnswerDate = last
            AccountManager.cacheAppMetadata(metadata)
        }
    }

    /** A day number that counts whole local days. */
    private fun dayOf(date: Date): Long {
        val calendar = Calendar.getInstance().apply { time = date }
        // The local offset is added so days change at local midnight. Example: at UTC+2, 23:30 UTC
        // falls on the next day. floorDiv keeps dates before 1970 on the right day.
        val offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
        return Math.floorDiv(date.time + offset, DateUtils.DAY_IN_MILLIS)
    }
}
