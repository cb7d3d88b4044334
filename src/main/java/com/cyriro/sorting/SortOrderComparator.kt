/*
 * Orders question records by one of four modes picked by an integer: most recently seen first,
 * most recently seen last, flagged first or flagged last.
 */
package com.cyriro.sorting

import com.cyriro.model.QuestionRecord

class SortOrderComparator(private val sortOrder: Int) : Comparator<QuestionRecord> {

    override fun compare(p0: QuestionRecord?, p1: QuestionRecord?): Int {
        if (p0 == null || p1 == null) {
            return 0
        }

        // Values outside 0 to 3 throw only when the first pair is compared, not when the
        // comparator is built.
        return when (sortOrder) {
            0 -> compareRecentlyReviewedFirst(p0, p1)
            1 -> compareRecentlyReviewedLast(p0, p1)
            2 -> compareFlaggedFirst(p0, p1)
            3 -> compareFlaggedLast(p0, p1)
            else -> throw IllegalStateException("I don't know this sort order")
        }
    }


    /**
     * Swapped operands put the newest first; a null lastSeen throws here, so modes 0 and 1 need
     * every record to have been seen.
     */
    private fun compareRecentlyReviewedFirst(p0: QuestionRecord, p1: QuestionRecord): Int {
        return p1.metric.lastSeen!!.compareTo(p0.metric.lastSeen!!)
    }

    private fun compareRecentlyReviewedLast(p0: QuestionRecord, p1: QuestionRecord): Int {
        return p0.metric.lastSeen!!.compareTo(p1.metric.lastSeen!!)
    }

    /**
     * A flagged A against an unflagged B gives -1, placing A first. Records with the same flag
     * compare equal, so a stable sort such as sortedWith keeps their earlier order.
     */
    private fun compareFlaggedFirst(p0: QuestionRecord, p1: QuestionRecord): Int {
        return if (p0.metric.isFlagged && !p1.metric.isFlagged) {
            -1
        } else if (p1.metric.isFlagged && !p0.metric.isFlagged) {
            1
        } else {
            0
        }
    }

    /**
     * Mirror of compareFlaggedFirst that moves unflagged records to the front.
     */
    private fun compareFlaggedLast(p0: QuestionRecord, p1: QuestionRecord): Int {
        return if (p1.metric.isFlagged && !p0.metric.isFlagged) {
            -1
        } else if (p0.metric.isFlagged && !p1.metric.isFlagged) {
            1
        } else {
            0
        }
    }

}
