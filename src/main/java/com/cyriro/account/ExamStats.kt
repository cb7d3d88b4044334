package com.cyriro.account

import com.cyriro.data.store.Exam
import com.cyriro.model.QuestionRecord

object ExamStats {
    /** The share of the exam's questions answered right, from 0 to 1. */
    fun getProgress(exam: Exam): Double {
        val total = exam.examQuestionsCorrect + exam.examQuestionsWrong
        return if (total == 0) 0.0 else exam.examQuestionsCorrect.toDouble() / total
    }

    /** How many of the exam's answers in [knowledgeArea] were right and wrong. */
    fun countRecords(exam: Exam, records: List<QuestionRecord>, knowledgeArea: String): RecordCount {
        val examRecords = records.filter { it.answerRecord.exam?.examDate == exam.examDate && it.question.knowledgeArea == knowledgeArea }
        val correct = examRecords.count { it.answerRecord.isCorrectAnswer }
        return RecordCount(correct, examRecords.size - correct)
    }

    fun formatExamDate(exam: Exam): String = exam.examDate?.let { DateFormatters.dateFormat.format(it) } ?: "N/A"

    fun formatPercent(exam: Exam): String = "${Math.round(getProgress(exam) * 100)}%"

    class RecordCount(val correctCount: Int, val incorrectCount: Int)
}
