package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.o_2
import com.cyriro.model.QuestionRecord

class RecordPagerAdapter(fm: FragmentManager, private var records: List<QuestionRecord>) : o_2(fm) {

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
                record.answerRecord.isFlagged)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        if (primaryItem !== obj) {
            primaryItem = obj as QuestionFragment
        }
        super.setPrimaryItem(container, position, obj)
    }
}
