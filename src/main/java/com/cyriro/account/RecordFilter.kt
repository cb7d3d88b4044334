/*
 * Builds question records by joining answer records to their questions and metrics through the
 * question serial, then narrows such lists by knowledge area and by answer outcome or flag state,
 * or by exam. buildRecords produces the list that filterRecords and filterByExam take, and both
 * filters return new lists without changing their input.
 */
package com.cyriro.account

import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.Exam
import com.cyriro.data.store.QuestionMetrics
import com.cyriro.model.QuestionRecord

object RecordFilter {

    fun filterRecords(records: List<QuestionRecord>, filterType: FilterType, knowledgeArea: String?): ArrayList<QuestionRecord> {
        // A null knowledgeArea skips the area check; otherwise only exact matches on the metric's
        // area reach the type filter.
        return records.filter { knowledgeArea == null || knowledgeArea == it.metric.knowledgeArea }.filter { record ->
            when (filterType) {
                FilterType.ALL -> true
                FilterType.CORRECT -> record.answerRecord.isCorrectAnswer
                FilterType.INCORRECT -> !record.answerRecord.isCorrectAnswer
                /**
                 * Flag state is read from FlaggedQuestions by question serial, not from the record
                 * itself.
                 */
                FilterType.FLAGGED -> FlaggedQuestions.isFlagged(record.question.serial)
            }
        }.toList().toCollection(ArrayList())
    }

    fun buildRecords(
        questions: Collection<Question>,
        answerRecords: Collection<AnswerRecord>,
        questionMetrics: Collection<QuestionMetrics>
    ): List<QuestionRecord> {
        // Pairs each answer record with its question and metrics; records missing either are skipped
        val records = mutableListOf<QuestionRecord>()
        for (answerRecord in answerRecords) {
            // Each lookup scans the whole collection, and with duplicate serials the first match
            // wins.
            val question = questions.find { it.serial == answerRecord.questionSerial }
            val metric = questionMetrics.find { it.questionSerial == answerRecord.questionSerial }
            if (question != null && metric != null) {
                records += QuestionRecord(question, answerRecord, metric)
            }
        }
        return records
    }

    fun filterByExam(records: List<QuestionRecord>, exam: Exam): List<QuestionRecord> {
        return records.filter {
            it.answerRecord.exam != null && it.answerRecord.exam == exam
        }
    }

    enum class FilterType {
        ALL,
        CORRECT,
        INCORRECT,
        FLAGGED
    }
}
