/*
 * Wraps the Parse local datastore. Objects and lists are pinned under a label string, while the
 * user is pinned without one. Several entry points pin in the same way. clear() unpins everything
 * held under the fixed label list.
 */
package com.cyriro.account

import com.cyriro.data.store.User
import com.parse.ParseObject

/**
 * The app's objects pinned in the Parse local datastore, each kind under its label.
 */
object LocalCache {
    /**
     * These are the only labels clear() empties. Anything pinned under any other label, and the
     * unlabelled user, stays pinned.
     */
    private val labels = listOf("UserAppMetadata", "UserExamMetadata", "AnswerRecord", "Exam", "ExamHistory",
        "QuestionMetrics", "InProgressExam", "InProgressExamQuestion")

    fun pin(user: User) = user.pin()

    fun pinUser(user: User) = user.pin()

    fun cacheUser(user: User) = user.pin()

    fun put(label: String, item: ParseObject) = item.pin(label)

    fun pin(label: String, item: ParseObject) = item.pin(label)

    fun pinWithLabel(label: String, item: ParseObject) = item.pin(label)

    fun save(label: String, item: ParseObject) = item.pin(label)

    fun saveObject(label: String, item: ParseObject) = item.pin(label)

    fun pin(label: String, items: List<ParseObject>) = ParseObject.pinAll(label, items)

    /** Replaces everything pinned under [label] with [items]. */
    fun saveObjects(label: String, items: List<ParseObject>) = replace(label, items)

    fun replace(label: String, items: List<ParseObject>) {
        // Unpinning first ensures that objects missing from items don't stay pinned. An empty
        // items list leaves the label empty.
        ParseObject.unpinAll(label)
        ParseObject.pinAll(label, items)
    }

    fun clear() = labels.forEach { ParseObject.unpinAll(it) }
}
