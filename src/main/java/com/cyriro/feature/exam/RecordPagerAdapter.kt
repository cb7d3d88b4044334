/*
 * Builds one page per question record. Each QuestionFragment is created in IS_COMPLETE mode with
 * the record's flagged state, and primaryItem holds the fragment the pager reports as the current
 * page.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.model.QuestionRecord

class RecordPagerAdapter(fm: FragmentManager, private var records: List<QuestionRecord>) : FragmentStatePagerAdapter(fm) {

    var primaryItem: QuestionFragment? = null
        private set

    override fun getCount(): Int {
        return records.size
    }

    override fun getItem(position: Int): Fragment {
        val record = records[position]
        return QuestionFragment.newInstance(
                record.question,
                QuestionFragment.QuestionMode.IS_COMPLETE,
                record.metric.isFlagged)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // The identity check skips reassigning when the pager reports the same page again; the
        // result is the same as an unconditional assignment.
        if (primaryItem !== obj) {
            primaryItem = obj as QuestionFragment
        }
        super.setPrimaryItem(container, position, obj)
    }
}
