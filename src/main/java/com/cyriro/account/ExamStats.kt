package com.cyriro.account

import com.cyriro.data.store.Exam

object ExamStats {
    /** The share of the exam's questions answered right, from 0 to 1. */
    fun getProgress(exam: Exam): Double {
        val total = exam.examQuestionsCorrect + exam.examQuestionsWrong
        return if (total == 0) 0.0 else exam.examQuestionsCorrect.toDouble() / total
    }
}
