package com.cyriro.account

import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.shared.BrandConfig

object VersionDiffer {
    /**
     * How many questions to unlock after switching content versions, so that the user keeps as many open
     * questions as the brand grants or as they had seen.
     */
    fun diff(config: BrandConfig, appMetadata: UserAppMetadata): Int {
        val granted = maxOf(config.freeQuestions?.toIntOrNull() ?: 0, appMetadata.questionsSeen)
        return granted - QuestionMetricsCache.loadCachedMetrics().blockingGet().values.count { it.isAccessible }
    }
}
