/*
 * Checks the order each comparator gives on small hand-built lists. Versions are ordered
 * numerically, exams newest first, and question metrics by last-seen date. Question records are
 * ordered by a numbered sort mode that can also favour flagged ones.
 */
package com.cyriro.sorting

import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.Exam
import com.cyriro.data.store.QuestionMetrics
import com.cyriro.model.QuestionRecord
import com.cyriro.update.Version
import com.parse.ParseObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ComparatorsTest {
    init {
        // JUnit builds one instance per test, so the Parse subclasses are registered before any
        // test creates one.
        listOf(QuestionMetrics::class.java, AnswerRecord::class.java, Exam::class.java).forEach { ParseObject.registerSubclass(it) }
    }

    private fun metric(serial: String, seen: Long?, flagged: Boolean = false) = QuestionMetrics().apply {
        questionSerial = serial
        isFlagged = flagged
        // A null seen leaves "lastSeen" unset, the never-seen case.
        if (seen != null) put("lastSeen", Date(seen))
    }

    /**
     * Only the serial and the metric matter to the comparators; the other question fields are
     * placeholders.
     */
    private fun record(metric: QuestionMetrics) = QuestionRecord(
        Question(metric.questionSerial, "t", true, false, "k", null, "q", "a", listOf(), null, null, null, listOf(), null, null, null),
        AnswerRecord(), metric)

    @Test
    fun versionsCompareNumerically() {
        val versions = listOf("1.10.0", "1.9.2", "2.0.0", "1.9.10").map { Version(version = it) }
        // Parts compare as numbers: 9 < 10 puts 1.9.2 before 1.9.10, and minor 10 puts 1.10.0
        // after both.
        assertEquals(listOf("1.9.2", "1.9.10", "1.10.0", "2.0.0"), versions.sortedWith(VersionComparator()).map { it.version })
    }

    @Test
    fun examsNewestFirst() {
        val exams = listOf(1L, 3L, 2L).map { t -> Exam().apply { put("examDate", Date(t)) } }
        assertEquals(listOf(3L, 2L, 1L), exams.sortedWith(DateDescendingComparator()).map { it.examDate!!.time })
    }

    @Test
    fun neverSeenQuestionsComeFirst() {
        val metrics = listOf(metric("b", 5), metric("a", null), metric("c", 1))
        // The unset date of "a" comes first, then ascending dates: "c" at 1 before "b" at 5.
        assertEquals(listOf("a", "c", "b"), metrics.sortedWith(NullableDateComparator()).map { it.questionSerial })
    }

    @Test
    fun recordsSortByReviewDateOrFlag() {
        val records = listOf(record(metric("old", 1)), record(metric("flag", 2, true)), record(metric("new", 3)))
        fun order(sort: Int) = records.sortedWith(SortOrderComparator(sort)).map { it.metric.questionSerial }
        // Mode 0 sorts by lastSeen newest first (3, 2, 1), and mode 1 sorts oldest first; modes 2
        // and 3 only fix the flagged record at the start or the end.
        assertEquals(listOf("new", "flag", "old"), order(0))
        assertEquals(listOf("old", "flag", "new"), order(1))
        assertEquals("flag", order(2).first())
        assertEquals("flag", order(3).last())
    }
}
