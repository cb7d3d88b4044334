package com.cyriro.data.store

import com.cyriro.account.StreakCalculator
import com.cyriro.data.Question
import com.cyriro.model.QuestionRecord
import com.cyriro.stats.KnowledgeAreaCalculator
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The rules the question-of-the-day streak and the knowledge-area scores follow, on answers made here. */
@RunWith(RobolectricTestRunner::class)
class StudyRulesTest {
    private fun record(daysAgo: Int, correct: Boolean = true, serial: String = "S$daysAgo", area: String = "A") = QuestionRecord(
        Question(serial, "Multiple Choice", true, false, area, null, "", "", listOf(), null, null, null, listOf(), null, null, null),
        ParseObject.create(AnswerRecord::class.java).apply { put("questionSerial", serial); put("isCorrectAnswer", correct) },
        QuestionMetrics().apply { qotdDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time })

    @Test
    fun theStreakCountsDaysInARowUpToTodayOrYesterday() {
        assertEquals(3, StreakCalculator.calculateStreak(listOf(0, 1, 1, 2, 4).map { record(it) }))
        assertEquals(2, StreakCalculator.calculateStreak(listOf(1, 2).map { record(it) }))
        assertEquals(0, StreakCalculator.calculateStreak(listOf(2, 3).map { record(it) }))
    }

    @Test
    fun eachKnowledgeAreaCountsItsRightAndWrongAnswers() {
        val records = listOf(record(0, true, "Q1", "B"), record(0, false, "Q2", "B"), record(0, false, "Q3", "A"))
        val areas = KnowledgeAreaCalculator.calculateStats(records.map { it.question }, records.map { it.answerRecord })
        assertEquals(listOf("A" to (0 to 1), "B" to (1 to 1)), areas.map { it.name to (it.score to it.count) })
    }
}
