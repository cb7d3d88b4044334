/*
 * Maps the Parse class TEPAnswerRecord to typed read-only accessors for one stored answer, and
 * builds queries selecting one user's records for one exam type.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("TEPAnswerRecord")
class AnswerRecord : ParseObject() {

    /**
     * Null when the exam key is absent; a value of another type would fail the cast.
     */
    val exam: Exam? get() = if (containsKey("exam")) get("exam") as Exam? else null

    /**
     * Throws if questionSerial is missing.
     */
    val questionSerial: String get() = getString("questionSerial")!!

    val isCorrectAnswer: Boolean get() = getBoolean("isCorrectAnswer")

    val isQotDAnswer: Boolean get() = getBoolean("isQotDAnswer")

    val selectedAnswers: List<String> get() = getListOrEmpty("selectedAnswers")

    val selectedAnswerText: String? get() = getString("selectedAnswerText")

    val seed: Long get() = getLong("seed")

    companion object {
        fun createQuery(user: User, appId: String): ParseQuery<AnswerRecord> {
            val query = ParseQuery.getQuery<AnswerRecord>("TEPAnswerRecord")
            query.whereEqualTo("user", user)
            query.whereEqualTo("examType", appId)
            return query
        }
    }
}
