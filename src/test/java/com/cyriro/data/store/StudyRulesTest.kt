/*
 * Checks two rules on objects built in memory, with no backend. record makes a QuestionRecord
 * whose metrics carry a question-of-the-day date a given number of days back. Its serial defaults
 * to one per day, so two records for the same day share a serial.
 */
package com.cyriro.data.store

import com.cyriro.account.StreakCalculator
import com.cyriro.core.furthestQuestionAnswered
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question
import com.cyriro.model.ExamQuestions
import com.cyriro.model.QuestionRecord
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The rules the question-of-the-day streak and resuming an exam follow, on answers made here. */
@RunWith(RobolectricTestRunner::class)
class StudyRulesTest {
    private fun record(daysAgo: Int, correct: Boolean = true, serial: String = "S$daysAgo", area: String = "A") = QuestionRecord(
        Question(serial, "Multiple Choice", true, false, area, null, "", "", listOf(), null, null, null, listOf(), null, null, null),
        ParseObject.create(AnswerRecord::class.java).apply { put("questionSerial", serial); put("isCorrectAnswer", correct) },
        QuestionMetrics().apply { qotdDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.time })

    @Test
    fun theStreakCountsDaysInARowUpToTodayOrYesterday() {
        // Days 0,1,1,2,4 give 3: today, yesterday and two days ago form a run, the repeated day
        // counts once, and the missing day 3 ends it. Days 1,2 give 2 because a run may start
        // yesterday. Days 2,3 give 0.
        assertEquals(3, StreakCalculator.calculateStreak(listOf(0, 1, 1, 2, 4).map { record(it) }))
        assertEquals(2, StreakCalculator.calculateStreak(listOf(1, 2).map { record(it) }))
        assertEquals(0, StreakCalculator.calculateStreak(listOf(2, 3).map { record(it) }))
    }

    @Test
    fun anExamResumesAtTheFurthestQuestionAnswered() {
        // Answers sit at indices 0 and 2 of four questions. The expected 2 is the furthest
        // answered index, not the count of answers.
        val questions = List(4) { InProgressExamQuestion() }.also { it[0].answersJson = "a"; it[2].answersJson = "b" }
        assertEquals(2, ExamQuestions(InProgressExam(), questions).furthestQuestionAnswered())
    }
}
