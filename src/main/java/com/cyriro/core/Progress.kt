package com.cyriro.core

import com.cyriro.model.ExamQuestions

/**
 * Returns the number of questions answered.
 */
fun ExamQuestions.answeredCount(): Int {
    // A question counts only when it is submitted and has answers.
    return questions.count { it.submitted && it.answersJson != null }
}

/**
 * Returns true if the number of questions answered equals the number of questions.
 */
fun ExamQuestions.areAllQuestionsAnswered(): Boolean {
    return questions.all { it.submitted && it.answersJson != null }
}

/**
 * Returns the position of the last question that has an answer, or 0 if none has one.
 */
fun ExamQuestions.furthestQuestionAnswered(): Int {
    // indexOfLast returns -1 when nothing matches, so it is clamped to 0.
    return questions.indexOfLast { it.answersJson != null }.coerceAtLeast(0)
}

/**
 * Returns the percentage of questions answered in a range between 0-100, inclusive.
 */
fun ExamQuestions.progress(): Int {
    // An empty exam counts as complete. Ex: 7 of 9 answered gives 77, because the value is
    // truncated, not rounded.
    return if (questions.isEmpty()) {
        100
    } else {
        val answered = answeredCount()
        (answered / questions.size.toDouble() * 100.0).toInt()
    }
}
