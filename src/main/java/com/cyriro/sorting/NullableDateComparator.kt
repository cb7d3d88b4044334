/*
 * Sorts question metrics by lastSeen in ascending order, with never-seen entries first, so the
 * least recently seen come before the rest.
 */
package com.cyriro.sorting

import com.cyriro.data.store.QuestionMetrics

class NullableDateComparator : Comparator<QuestionMetrics> {
    override fun compare(p0: QuestionMetrics, p1: QuestionMetrics): Int {
        return when {
            p0.lastSeen == null && p1.lastSeen == null -> 0
            // A null lastSeen counts as older than any date.
            p0.lastSeen == null && p1.lastSeen != null -> -1
            p1.lastSeen == null && p0.lastSeen != null -> 1
            else -> p0.lastSeen!!.compareTo(p1.lastSeen!!)
        }
    }
}
