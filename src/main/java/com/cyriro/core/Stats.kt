/*
 * Averages ExamStats.getProgress over the exams, multiplies by 100 and rounds.
 */
package com.cyriro.core

import com.cyriro.account.ExamStats
import com.cyriro.data.store.Exam
import kotlin.math.roundToInt

fun List<Exam>.averagePercentageCorrect(): Int {
    // Empty lists return 0; reduce would throw on them.
    if (this.isEmpty()) {
        return 0
    }

    val averageProgress = this.map { ExamStats.getProgress(it) }
            .reduce { total, progress -> total + progress }.div(this.size).times(100)
    return averageProgress.roundToInt()
}
