package com.cyriro.stats

import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRecord

object AnswerMatcher {

    /**
     * Matches each question to the first answer record in [answerRecords] with the same
     * question serial.
     */
    fun matchQuestionsToAnswers(
        questions: Collection<Question>,
        answerRecords: Collection<AnswerRecord>): HashMap<Question, AnswerRecord> {
        // A question with no matching record is left out of the map. Later records with the same
        // serial are ignored. Each question scans the whole record list.
        val questionsToAnswers = HashMap<Question, AnswerRecord>()
        for (question in questions) {
            for (answer in answerRecords) {
                if (question.serial == answer.questionSerial) {
                    questionsToAnswers[question] = answer
                    break
                }
            }
        }

        return questionsToAnswers
    }
}
