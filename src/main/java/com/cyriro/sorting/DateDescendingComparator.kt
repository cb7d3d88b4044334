/*
 * Orders exams with a later examDate first and puts exams without a date ahead of every dated one.
 */
package com.cyriro.sorting

import com.cyriro.data.store.Exam

class DateDescendingComparator : Comparator<Exam> {
    override fun compare(p1: Exam?, p2: Exam?): Int {
        // A null exam compares equal to anything.
        if (p1 == null || p2 == null) {
            return 0
        }

        return when {
            p1.examDate == null && p2.examDate == null -> 0
            p1.examDate == null -> -1
            p2.examDate == null -> 1
            else -> p2.examDate!!.compareTo(p1.examDate!!)
        }
    }
}
