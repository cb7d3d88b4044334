/*
 * Keeps one question of an exam in progress as a Parse object: its seed, saved answers, flag and
 * submitted state, position and owning exam id. getQueryForExam reads these from the local pin,
 * filtered by examId and sorted by order. setExamId and setOrder therefore have to be called
 * before pinning for a question to be found and placed correctly.
 */
package com.cyriro.data

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("InProgressExamQuestion")
class InProgressExamQuestion : ParseObject() {

    var seed: Long
        get() = getLong("seed")
        set(value) = put("seed", value)

    var answers: List<String>
        get() = getListOrEmpty("answers")
        set(value) = put("answers", value)

    /**
     * Holds one string inside the answers list: writing "x" stores ["x"], writing null stores an
     * empty list, and reading returns the first element or null.
     */
    var answersJson: String?
        get() = answers.firstOrNull()
        set(value) {
            answers = if (value != null) {
                listOf(value)
            } else {
                emptyList()
            }
        }

    fun setOrder(value: Int) {
        put("order", value)
    }

    /**
     * Stored under the field name isFlagged, which any query on this flag must use.
     */
    var flagged: Boolean
        get() = getBoolean("isFlagged")
        set(value) {
            put("isFlagged", value)
        }

    var submitted: Boolean
        get() = getBoolean("submitted")
        set(value) {
            put("submitted", value)
        }

    /**
     * Throws on read if the field was never set.
     */
    var questionId: String
        get() = getString("questionId")!!
        set(value) {
            put("questionId", value)
        }

    fun setExamId(value: String) {
        put("examId", value)
    }

    companion object {
        fun getQueryForExam(examId: String): ParseQuery<InProgressExamQuestion> {
            val query = ParseQuery<InProgressExamQuestion>("InProgressExamQuestion")
            query.fromPin("InProgressExamQuestion")
            query.whereEqualTo("examId", examId)
            query.orderByAscending("order")
            return query
        }
    }

}
