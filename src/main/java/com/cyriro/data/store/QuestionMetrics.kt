/*
 * Maps one user's record for a question in one exam type onto the TEPQuestionMetrics Parse class,
 * exposing typed properties over the string keys in the companion object. String getters throw if
 * their field is unset, while boolean and int getters fall back to Parse defaults. Setting either
 * date property to null removes its key. `queryByUserAndExam` builds the query that filters these
 * records by user and exam type.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * Per-user metrics of a question for an exam type, stored in Parse.
 */
@ParseClassName("TEPQuestionMetrics")
class QuestionMetrics : ParseObject() {

    var knowledgeArea: String
        get() = getString(KNOWLEDGE_AREA)!!
        set(value) {
            put(KNOWLEDGE_AREA, value)
        }

    var questionSerial: String
        get() = getString(QUESTION_SERIAL)!!
        set(value) {
            put(QUESTION_SERIAL, value)
        }

    var isClassic: Boolean
        get() = getBoolean(CLASSIC)
        set(value) {
            put(CLASSIC, value)
        }

    var isQotdAttempted: Boolean
        get() = getBoolean(QOTD_ATTEMPTED)
        set(isAttempted) {
            put(QOTD_ATTEMPTED, isAttempted)
        }

    var isFlagged: Boolean
        get() = getBoolean(FLAGGED)
        set(isFlagged) {
            put(FLAGGED, isFlagged)
        }

    var experienceCount: Int
        get() = getInt(EXPERIENCE_COUNT)
        set(count) {
            put(EXPERIENCE_COUNT, count)
        }

    var lastSeen: Date?
        get() = getDate(LAST_SEEN)
        set(lastSeen) {
            // Null removes the key instead of storing null, so `getDate` returns null afterward.
            if (lastSeen == null) {
                remove(LAST_SEEN)
            } else {
                put(LAST_SEEN, lastSeen)
            }
        }

    /**
     * Indicates which QOTD date this question was assigned to
     */
    var qotdDate: Date?
        get() = getDate(QOTD_DATE)
        set(date) {
            if (date == null) {
                remove(QOTD_DATE)
            } else {
                put(QOTD_DATE, date)
            }
        }

    var isFree: Boolean
        get() = getBoolean(FREE)
        set(free) {
            put(FREE, free)
        }

    var isSpecial: Boolean
        get() = getBoolean(SPECIAL)
        set(isSpecial) {
            put(SPECIAL, isSpecial)
        }

    var isViewed: Boolean
        get() = getBoolean(VIEWED)
        set(isViewed) {
            put(VIEWED, isViewed)
        }

    val isAccessible: Boolean
      get() = (isFree || isSpecial)

    fun setUser(value: User) {
        put(USER, value)
    }

    fun setExamType(value: String) {
        put(EXAM_TYPE, value)
    }

    /**
     * Whether this question is free for all users.
     * Note that setting this to true will also set 'isSpecial' to true
     */
    fun setFreeAndSpecial(isFreeAndSpecial: Boolean) {
        // Both flags are written together, so passing false also clears `isSpecial`.
        isFree = isFreeAndSpecial
        isSpecial = isFreeAndSpecial
    }

    companion object {
        // set if this question is free to all users
        const val FREE = "isFree"
        const val SPECIAL = "isSpecial"
        private const val CLASSIC = "isClassic"
        private const val QOTD_ATTEMPTED = "isQotdAttempted"
        const val VIEWED = "hasViewed"
        private const val FLAGGED = "isFlagged"
        private const val USER = "user"
        private const val KNOWLEDGE_AREA = "knowledgeArea"
        private const val QUESTION_SERIAL = "questionSerial"
        private const val EXPERIENCE_COUNT = "experienceCount"
        private const val EXAM_TYPE = "examType"
        private const val LAST_SEEN = "lastSeen"
        private const val QOTD_DATE = "qotdDate"

        fun queryByUserAndExam(user: User, examType: String): ParseQuery<QuestionMetrics> {
            // This class name must match the @ParseClassName value for the results to be typed as
            // QuestionMetrics.
            val query = ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics")
            query.whereEqualTo(USER, user)
            query.whereEqualTo(EXAM_TYPE, examType)
            return query
        }
    }
}
