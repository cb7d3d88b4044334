/*
 * Exercises the data layer for a user signed in through signInWithBank before each test. It covers
 * the imported question bank and its per-question metrics, exam generation by tier and knowledge
 * area, and grading by the backend. It also checks what grading leaves behind: metrics, metadata
 * counts and a pinned ExamHistory. Further tests read exams and answers again after in-memory
 * caches or local pins are dropped. Test bodies run inside io and wait on each Rx result with
 * blockingGet or blockingAwait, so every assertion follows the finished work.
 */
package com.cyriro.data.store

import com.cyriro.App
import com.cyriro.signInWithBank
import com.cyriro.io
import com.cyriro.billing.Tier
import com.cyriro.exam.ExamConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.parse.ParseQuery
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The question bank, exams, answers and the question of the day, as a signed-in user goes through them. */
@RunWith(RobolectricTestRunner::class)
class StudyFlowTest {

    @Before
    fun signUpAndImportTheBank() {
        // Runs before every test, so each one starts with a new account and a freshly imported
        // bank.
        signInWithBank()
    }

    @Test
    fun importsTheShippedBankWithAMetricPerQuestion(): Unit = io {
        val questions = QuestionCache.allQuestions.blockingGet()
        // 23 is the size of the shipped bank, and "1.0.0" is the set version it is imported as.
        assertEquals(23, questions.size)
        assertEquals("1.0.0", QuestionCache.fetchCurrentSet().blockingGet().version)
        // Equal key sets mean exactly one metrics entry exists per imported question, with none
        // missing or extra.
        assertEquals(questions.keys, QuestionMetricsCache.loadCachedMetrics().blockingGet().keys)
        val stats = QuestionCache.questionStats.blockingGet()
        assertEquals(questions.values.count { it.isFree }, stats.freeCount)
        // The free, classic and subscription counts together must cover every question, each
        // counted once.
        assertEquals(questions.size, stats.freeCount + stats.classicCount + stats.subscriptionCount)
        // The knowledge-area total is the second member of the returned pair. It must equal a
        // direct count over the reloaded bank.
        QuestionCache.reset()  // as after a restart: the counts come from the stored bank
        val areas = QuestionCache.fetchCurrentSet().blockingGet().knowledgeAreas
        val total = QuestionCache.getKnowledgeAreaCounts(areas).blockingGet().second
        assertEquals(QuestionCache.allQuestions.blockingGet().values.count { it.knowledgeArea in areas }, total)
    }

    @Test
    fun examsAreGeneratedForATierAndAnArea(): Unit = io {
        val area = "Web Applications & Cryptography"
        // A count of 50 is more than the area holds, so the exam takes every question in the area.
        val config = ExamConfig.createDefault().apply { questionCount = 50; includedKnowledgeAreas = mutableListOf(area) }
        val classic = ExamRepository.generateExam(config, Tier.CLASSIC).blockingGet().questions.map { it.questionId }
        // These four serials are what the CLASSIC tier yields for this one area. They are compared
        // as a set because question order isn't asserted.
        assertEquals(setOf("CEH-019", "CEH-020", "CEH-021", "CEH-022"), classic.toSet())
    }

    @Test
    fun aFreeUsersExamHoldsFreeQuestionsAndIsGradedByTheBackend(): Unit = io {
        val generated = ExamRepository.generateExam(ExamConfig.createDefault(), Tier.FREE).blockingGet()
        val questions = QuestionCache.getQuestionsBySerials(generated.questions.map { it.questionId }).blockingGet()
        assertTrue(questions.isNotEmpty() && questions.all { it.isFree })

        // The first question gets a distractor and the rest get the right answer. With 10
        // questions, grading should report 9 correct and 1 wrong.
        generated.questions.forEachIndexed { i, q ->
            val question = questions.first { it.serial == q.questionId }
            q.answersJson = if (i == 0) question.distractors.first() else question.answer
        }
        val exam = ExamRepository.gradeInProgressExam(generated.exam, generated.questions, false).blockingGet()
        assertEquals(generated.questions.size - 1, exam.examQuestionsCorrect)
        assertEquals(1, exam.examQuestionsWrong)
        // Grading ends the in-progress exam, so none is left to resume.
        assertFalse(ExamRepository.loadInProgressExam().blockingGet().isPresent)
        val metrics = QuestionMetricsCache.getMetricsByIds(questions.map { it.serial }).blockingGet()
        // Each question in this exam was seen once, so every metric has experienceCount 1 and a
        // lastSeen date. questionsSeen equals the number of questions.
        assertTrue(metrics.all { it.experienceCount == 1 && it.lastSeen != null })
        assertEquals(questions.size, AccountManager.appMetadata!!.questionsSeen)
        val subjects = QuestionMetricsCache.getSubjectMetrics().blockingGet()
        // Subject metrics summed across subjects must match the exam: all questions answered, all
        // but one correct.
        assertEquals(questions.size to questions.size - 1, subjects.sumOf { it.answeredQuestions } to subjects.sumOf { it.correctQuestions })
        // fromPin reads the local datastore, so this shows grading pinned exactly one ExamHistory
        // under that name.
        val history = ParseQuery.getQuery(ExamHistory::class.java).fromPin("ExamHistory").find().single()
        assertEquals(generated.questions.size - 1, history.getInt("questionsCorrect"))

        // A sync from the backend finds the exam and its answers again
        App.instance.syncManager.unpinContent()
        // Content is unpinned and the caches are reset before syncAll, so the exam and its answers
        // can only come back from the backend.
        App.instance.syncManager.runSyncTasks()
        App.instance.syncManager.syncAll().blockingAwait()
        assertEquals(exam.objectId, ExamRepository.loadExams().blockingGet().single().objectId)
        assertEquals(generated.questions.size, AnswerRepository.loadRecords().blockingGet().size)
    }

    /**
     * Grades a default free exam in which every answer is the placeholder "x". The exam stands in
     * the store as a finished one, whatever its score.
     */
    private fun gradeAFreeExam(): Exam {
        val generated = ExamRepository.generateExam(ExamConfig.createDefault(), Tier.FREE).blockingGet()
        generated.questions.forEach { it.answersJson = "x" }
        return ExamRepository.gradeInProgressExam(generated.exam, generated.questions, false).blockingGet()
    }

    @Test
    fun anExamGradedAfterARestartJoinsTheEarlierOnes(): Unit = io {
        val first = gradeAFreeExam()
        val answers = AnswerRepository.loadRecords().blockingGet().size
        App.instance.syncManager.runSyncTasks()  // the in-memory caches are empty, as after a restart
        val second = gradeAFreeExam()
        // Exams load newest first, so the second exam precedes the first.
        assertEquals(listOf(second.objectId, first.objectId), ExamRepository.loadExams().blockingGet().map { it.objectId })
        // Both exams come from the same default config, so the answer records double.
        assertEquals(2 * answers, AnswerRepository.loadRecords().blockingGet().size)
    }

    @Test
    fun syncingFromTheServerKeepsAndRestoresTheAccountsExams(): Unit = io {
        val exam = gradeAFreeExam()
        AccountManager.appMetadata!!.lastProgressResetOrUpgradeDate = Date()  // and no sync date stored yet
        App.instance.syncManager.refreshMetadata().blockingAwait()
        // syncFromServer is expected to report true once metadata has been refreshed with a reset
        // date and no stored sync date.
        assertTrue(App.instance.syncManager.syncFromServer().blockingGet())
        Thread.sleep(500)  // lets the background unpins and any server deletes finish before looking
        assertEquals(exam.objectId, ExamRepository.loadExams().blockingGet().single().objectId)
        // The exam is checked both in the local store and on the server, so it was neither lost
        // locally nor deleted remotely.
        assertEquals(exam.objectId, ExamRepository.fetchExams().blockingGet().single().objectId)
    }
}
