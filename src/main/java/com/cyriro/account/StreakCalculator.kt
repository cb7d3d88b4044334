package com.cyriro.account

import android.text.format.DateUtils
import com.cyriro.data.store.UserAppMetadata

/** The user's run of questions of the day. */
object StreakCalculator {

    /** True once today's question of the day has been answered. */
    fun isStreakActive(profile: UserAppMetadata): Boolean {
        val answered = profile.qotdAnswerDate ?: return false
        return DateUtils.isToday(answered.time)
    }
}
