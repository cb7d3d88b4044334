package com.cyriro.account

import com.cyriro.data.Question
import com.cyriro.data.StringListConverter

object AnswerChecker {
    /**
     * Whether [answer] is right: one answer must be among the question's answers; a JSON list of
     * answers must be exactly its answers.
     */
    fun isCorrect(question: Question, answer: String): Boolean {
        val correct = question.answers.ifEmpty { listOf(question.answer) }
        return if (answer.startsWith("[")) StringListConverter().fromJson(answer).toSet() == correct.toSet()
        else answer in correct
    }
}
