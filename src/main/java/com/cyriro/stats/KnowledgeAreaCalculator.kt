/*
 * Builds per-knowledge-area stats. calculateStatsForExam keeps only the records answered in an
 * exam with the given examDate. calculateStats pairs each question with its answer record through
 * AnswerMatcher, tallies each pair into its area's entry and returns the entries sorted.
 */
package com.cyriro.stats

import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.Exam
import com.cyriro.model.KnowledgeArea
import com.cyriro.model.QuestionRecord

object KnowledgeAreaCalculator {

    /**
     * Calculates stats datachunks for each knowledge area over the records answered in [exam].
     */
    fun calculateStatsForExam(exam: Exam, records: List<QuestionRecord>): List<KnowledgeArea> {
        val questions = mutableListOf<Question>()
        val answers = mutableListOf<AnswerRecord>()
        for (record in records) {
            // Records with no exam or no examDate are skipped, and an exam whose own examDate is
            // null matches nothing.
            if (record.answerRecord.exam?.examDate != null
                    && record.answerRecord.exam!!.examDate == exam.examDate) {
                questions.add(record.question)
                answers.add(record.answerRecord)
            }
        }

        return calculateStats(questions, answers)
    }

    /**
     * Calculates stats datachunks for each knowledge area over a set of questions.
     */
    fun calculateStats(
        questions: Collection<Question>,
        answerRecords: Collection<AnswerRecord>
    ): List<KnowledgeArea> {
        val questionsToAnswers = AnswerMatcher.matchQuestionsToAnswers(questions, answerRecords)

        val knowledgeAreas = HashMap<String, KnowledgeArea>()
        for (question in questions) {
            // There is one entry per distinct area name, created on first use and reused after
            // that.
            var areaStats: KnowledgeArea? = knowledgeAreas[question.knowledgeArea]
            if (areaStats == null) {
                areaStats = KnowledgeArea(question.knowledgeArea)
                knowledgeAreas[areaStats.name] = areaStats
            }

            // Every question needs an answer record with the same serial; otherwise the non-null
            // assertion throws.
            val answer = questionsToAnswers[question]!!
            if (answer.isCorrectAnswer) {
                areaStats.score++
            } else {
                areaStats.count++
            }
        }

        // The order comes from KnowledgeArea's own comparison.
        return knowledgeAreas.values.sorted()
    }
}
