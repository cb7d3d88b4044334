/*
 * Opens the readiness screen twice for a signed-in account: once before any exam is graded, when
 * the no-answers text must show, and once after grading a four-question exam whose first answer is
 * wrong. The expected numbers are derived from the same question and correctness pairs the test
 * produced. They are compared with the text of the knowledge-area and subject lists. Tapping the
 * first area must then open the exam history holding that one exam.
 */
package com.cyriro.feature.readiness

import android.view.View
import com.cyriro.App
import com.cyriro.billing.Tier
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.Screens.launch
import com.cyriro.feature.exam.Screens.next
import com.cyriro.feature.exam.Screens.texts
import com.cyriro.feature.exam.Screens.waitFor
import com.cyriro.io
import com.cyriro.signInWithBank
import kotlinx.android.synthetic.main.activity_exam_history.list
import kotlinx.android.synthetic.main.activity_exam_readiness.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Readiness shows each knowledge area's score and each subject's progress from the answers given. */
@RunWith(RobolectricTestRunner::class)
class ReadinessTest {

    private fun open() = launch<ExamReadinessActivity>(ExamReadinessActivity.createIntent(App.instance)).also { screen ->
        waitFor { screen.listSubjects.childCount > 0 }
    }

    @Test
    fun readinessShowsTheAreasProgressFromTheAnswers() {
        signInWithBank()
        assertEquals(View.VISIBLE, open().textNoAnswers.visibility)

        // An exam of 4 with the first answered wrong
        val questions = io {
            val exam = ExamRepository.generateExam(ExamConfig(questionCount = 4), Tier.FREE).blockingGet()
            // Keyed by serial so each exam question's questionId finds its question; getValue
            // throws if the cache lacks one.
            val questions = QuestionCache.getQuestionsBySerials(exam.questions.map { it.questionId }).blockingGet()
                .associateBy { it.serial }
            val asked = exam.questions.mapIndexed { i, q ->
                val question = questions.getValue(q.questionId)
                // Only index 0 gets a distractor, so each pair's Boolean is true for exactly the
                // questions that should count as correct.
                q.answersJson = if (i == 0) question.distractors.first() else question.answer
                question to (i != 0)
            }
            // The pairs returned from io are the expectation the screen is checked against;
            // grading must finish inside io before the screen opens.
            ExamRepository.gradeInProgressExam(exam.exam, exam.questions, false).blockingGet()
            asked
        }
        val screen = open()
        assertEquals(View.GONE, screen.textNoAnswers.visibility)
        val shown = texts(screen.listKnowledgeAreas)
        questions.groupBy { it.first.knowledgeArea }.forEach { (area, answers) ->
            val correct = answers.count { it.second }
            // The area's name is expected to be followed by its count and its percentage, e.g. 1
            // right of 3 gives "1 of 3 Correct" and round(33.33) = 33, so "33%".
            val row = shown.indexOf(area)
            assertEquals(listOf("$correct of ${answers.size} Correct", "${Math.round(100f * correct / answers.size)}%"),
                shown.subList(row + 1, row + 3))
        }
        // Joined with ", " so a subject line split over several views still matches, e.g.
        // "Networking, 2 answered, 1 correct."
        val subjects = texts(screen.listSubjects).joinToString()
        questions.groupBy { it.first.knowledgeArea }.forEach { (area, answers) ->
            assert("$area, ${answers.size} answered, ${answers.count { it.second }} correct." in subjects) { subjects }
        }
        // An area opens the exams with answers in it
        screen.listKnowledgeAreas.getChildAt(0).performClick()
        // Only one exam was graded, so the history list must end with exactly one row.
        val history = next<ExamHistoryActivity>(screen)
        waitFor { history.list.childCount == 1 }
    }
}
