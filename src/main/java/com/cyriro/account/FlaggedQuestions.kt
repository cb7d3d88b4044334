package com.cyriro.account

import com.cyriro.data.store.QuestionMetricsCache

/** The questions the user flagged, from their question metrics. */
object FlaggedQuestions {
    fun isFlagged(serial: String): Boolean =
        QuestionMetricsCache.loadCachedMetrics().blockingGet()[serial]?.isFlagged == true

    fun countFlagged(): Int = QuestionMetricsCache.loadCachedMetrics().blockingGet().values.count { it.isFlagged }
}
