/*
 * Maps the Parse class TEPExam to typed accessors for one exam's date, duration, score and mode,
 * and builds a query selecting one user's exams for one exam type.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("TEPExam")
class Exam : ParseObject() {

    val examDate: Date? get() = getDate("examDate")

    /**
     * Null when the field is missing; toLong drops any fractional seconds.
     */
    val examPeriodSecs: Long? get() = getNumber("examPeriodSecs")?.toLong()

    val examQuestionsCorrect: Int get() = getInt("examQuestionsCorrect")

    val examQuestionsWrong: Int get() = getInt("examQuestionsWrong")

    val examMode: Int get() = getInt("examMode")

    val isPremium: Boolean get() = getBoolean("premium")

    companion object {
        // Filters on examType, the same field AnswerRecord queries use.
        fun createQuery(user: User, appId: String): ParseQuery<Exam> {
            val query = ParseQuery.getQuery<Exam>("TEPExam")
            query.whereEqualTo("user", user)
            query.whereEqualTo("examType", appId)
            return query
        }
    }
}
