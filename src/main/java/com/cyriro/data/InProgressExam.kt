/*
 * Keeps an exam in progress as a Parse object whose properties map straight to named fields. Exams
 * are read back only from the local datastore pin named InProgressExam, not from the server.
 */
package com.cyriro.data

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

@ParseClassName("InProgressExam")
class InProgressExam : ParseObject() {

    /**
     * Throws if the field was never set, as the id getter does too.
     */
    var creationDate: Date
        get() = getDate("creationDate")!!
        set(date) = put("creationDate", date)

    var examMode: Int
        get() = getInt("examMode")
        set(value) = put("examMode", value)

    var durationSeconds: Long
        get() = getLong("durationSeconds")
        set(value) = put("durationSeconds", value)

    /**
     * A separate string field, not the objectId that Parse assigns itself.
     */
    var id: String
        get() = getString("id")!!
        set(value) = put("id", value)

    var showTimer: Boolean
        get() = getBoolean("showTimer")
        set(value) = put("showTimer", value)

    companion object {
        fun getQuery(): ParseQuery<InProgressExam> {
            val query = ParseQuery<InProgressExam>("InProgressExam")
            // Limits results to objects pinned under this name, so an exam must be pinned there to
            // be found.
            query.fromPin("InProgressExam")
            return query
        }
    }

}
