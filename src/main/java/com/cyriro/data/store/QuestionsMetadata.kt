/*
 * Parse object describing the local question set: its version, question count, knowledge area
 * names and check and sync dates. The secondary constructor fills the fields for a new object, and
 * QueryFactory reads only from the local pin.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.lanvivex.synthesize.getListOrEmpty
import java.util.Date

@ParseClassName("QuestionsMetadata")
class QuestionsMetadata() : ParseObject() {

    val knowledgeAreas: List<String>
        get() = getListOrEmpty("knowledgeAreas")

    var lastVersionCheckDate: Date?
        get() = getDate("lastVersionCheckDate")
        set(date) {
            // Null removes the key instead of storing a null value.
            if (date == null) remove("lastVersionCheckDate")
            else put("lastVersionCheckDate", date)
        }

    val lastSyncDate: Date?
        get() = getDate("lastSyncDate")

    val numberOfQuestions: Int
        get() = getInt("numberOfQuestions")

    /**
     * Throws if the object has no version field, for example one created with the no-argument
     * constructor and never filled.
     */
    val version: String
        get() = getString("version")!!

    /**
     * This constructor is for saving a new metadata object.
     */
    constructor(version: String, numberOfQuestions: Int, knowledgeAreaNames: List<String>, fromRemote: Boolean) : this() {
        put("version", version)
        put("numberOfQuestions", numberOfQuestions)
        put("knowledgeAreas", knowledgeAreaNames)
        put("fromRemote", fromRemote)
    }

    companion object QueryFactory {
        /**
         * fromPin limits the query to the local datastore under the "QuestionsMetadata" pin.
         */
        fun createQuery(): ParseQuery<QuestionsMetadata> = ParseQuery.getQuery<QuestionsMetadata>("QuestionsMetadata")
            .apply { fromPin("QuestionsMetadata") }
    }
}
