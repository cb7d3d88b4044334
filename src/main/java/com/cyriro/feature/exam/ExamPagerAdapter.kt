/*
 * Supplies one QuestionFragment page per exam question pair, asking modeProvider for each page's
 * mode and passing the pair's flagged state. It also records in primaryItem whichever fragment the
 * pager reports as the current page.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.model.ExamQuestionPair

class ExamPagerAdapter(
        fm: FragmentManager,
        private var examQuestions: List<ExamQuestionPair>,
        private var modeProvider: (ExamQuestionPair) -> QuestionFragment.QuestionMode) : FragmentStatePagerAdapter(fm) {

    var primaryItem: QuestionFragment? = null
        private set

    override fun getCount(): Int {
        return examQuestions.size
    }

    override fun getItem(position: Int): Fragment {
        val examQuestionPair = examQuestions[position]

        // The mode is computed when the page is created, so a page built earlier keeps the mode it
        // got at that time.
        return QuestionFragment.newInstance(
                examQuestionPair.question,
                modeProvider.invoke(examQuestionPair),
                examQuestionPair.inProgressExamQuestion.flagged)
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast relies on every page being a QuestionFragment, which getItem guarantees.
        primaryItem = obj as QuestionFragment
        super.setPrimaryItem(container, position, obj)
    }
}
