/*
 * Maps the Parse class TEPExamHistory and builds a query for one user's history entries in one
 * app.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("TEPExamHistory")
class ExamHistory : ParseObject() {

    companion object {
        fun createQuery(user: User, appId: String): ParseQuery<ExamHistory> {
            val query = ParseQuery.getQuery<ExamHistory>("TEPExamHistory")
            query.whereEqualTo("user", user)
            // Filters on appId, unlike the examType field used by Exam and AnswerRecord queries.
            query.whereEqualTo("appId", appId)
            return query
        }
    }
}
