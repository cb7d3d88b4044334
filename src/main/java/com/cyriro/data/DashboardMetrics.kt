/*
 * Groups three question counts and an average exam score percentage into one immutable value.
 */
package com.cyriro.data

data class DashboardMetrics(
    val correctAnswersCount: Int,
    val attemptedQuestionsCount: Int,
    val totalQuestionsCount: Int,
    val averageExamScorePercentage: Int
)
