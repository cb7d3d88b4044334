package com.cyriro.feature.exam

import android.view.View
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.feature.exam.Screens.launch
import com.cyriro.feature.exam.Screens.next
import com.cyriro.feature.exam.Screens.shownQuestion
import com.cyriro.feature.exam.Screens.tapAnswer
import com.cyriro.feature.exam.Screens.texts
import com.cyriro.feature.exam.Screens.waitFor
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.signInWithBank
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlinx.android.synthetic.main.activity_exam.*
import kotlinx.android.synthetic.main.activity_exam_history.list
import kotlinx.android.synthetic.main.activity_exam_history.tabs
import kotlinx.android.synthetic.main.activity_practice.buttonStartExam
import kotlinx.android.synthetic.main.activity_practice.checkFlaggedOnly
import kotlinx.android.synthetic.main.activity_practice.checkStudyMode
import kotlinx.android.synthetic.main.activity_practice.rootKnowledgeAreas
import kotlinx.android.synthetic.main.activity_practice.seekQuestionCount
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Exams built in practice, taken page by page to their grade, and then found in the history. */
@RunWith(RobolectricTestRunner::class)
class ExamTest {

    @Before
    fun signIn() {
        signInWithBank()
    }

    private fun startExam(count: Int, flaggedOnly: Boolean = false, studyMode: Boolean = true): LoadExamActivity {
        val practice = launch<PracticeActivity>(PracticeActivity.createIntent(App.instance, flagged = flaggedOnly))
        waitFor { practice.rootKnowledgeAreas.childCount > 0 }
        // Progress 0 means one question, so the bar is set one below the count (3 gives 2).
        practice.seekQuestionCount.progress = count - 1
        practice.checkStudyMode.isChecked = studyMode
        if (!flaggedOnly) practice.checkFlaggedOnly.isChecked = false // the builder keeps the last choice
        practice.buttonStartExam.performClick()
        return next(practice)
    }

    /** Builds an exam in practice, answers each page (right but for [wrong], none at [skip]), flags [flag], submits. */
    private fun takeExam(count: Int, flaggedOnly: Boolean = false, studyMode: Boolean = true, wrong: Int = -1, flag: Int = -1, skip: Int = -1): ExamActivity {
        val exam = next<ExamActivity>(startExam(count, flaggedOnly, studyMode))
        waitFor { exam.viewPager.adapter != null }
        // The pages can be fewer than asked for when too few questions match.
        val pages = exam.viewPager.adapter!!.count
        repeat(pages) { i ->
            val (page, question) = shownQuestion(exam)
            if (i == flag) exam.toolbar.menu.performIdentifierAction(R.id.action_flag, 0)
            if (i != skip) tapAnswer(page, if (i == wrong) question.distractors.first() else question.answer)
            exam.buttonNext.performClick()
            // Next on the last page keeps it there, so the wait is for pages - 1.
            waitFor { exam.viewPager.currentItem == minOf(i + 1, pages - 1) }
        }
        // While the exam runs, the subtitle shows a timer such as "12:05". After grading it is
        // null.
        assert(exam.toolbar.subtitle.matches(Regex("\\d+:\\d\\d")))
        exam.toolbar.menu.performIdentifierAction(R.id.action_submit, 0)
        // The confirm dialog comes up only when a question was left unanswered.
        if (skip >= 0) (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { exam.textGrade.visibility == View.VISIBLE }
        return exam
    }

    @Test
    fun aCustomExamIsTakenToItsGrade() {
        val exam = takeExam(3, studyMode = false, wrong = 1, skip = 2)
        // Three pages, one wrong and one skipped. The skipped one is not counted, so 1 of 2 gives
        // 50%.
        assertEquals("Score: 50% (1 of 2 correct)", exam.textGrade.text.toString())
        assertEquals(null, exam.toolbar.subtitle)
        val (page, question) = shownQuestion(exam)
        // The graded page shows both the right answer and the distractor chosen.
        assert(texts(page).containsAll(listOf(question.answer, question.distractors.first())))
    }

    @Test
    fun aFlaggedOnlyExamHoldsTheFlaggedQuestions() {
        val none = startExam(5, flaggedOnly = true)
        waitFor { none.isFinishing }
        // No question is flagged yet, so the loader reports it and finishes.
        assertEquals("No questions match these settings", ShadowToast.getTextOfLatestToast())
        takeExam(3, flag = 2)
        val exam = takeExam(5, flaggedOnly = true)
        // Five are asked for but only one is flagged, so the exam has a single page.
        assertEquals(1, exam.viewPager.adapter!!.count)
        assertEquals("Score: 100% (1 of 1 correct)", exam.textGrade.text.toString())
    }

    @Test
    fun theHistoryListsAGradedExamAndItsRecords() {
        takeExam(3, wrong = 0)
        val history = launch<ExamHistoryActivity>(ExamHistoryActivity.createIntent(App.instance))
        waitFor { history.list.childCount == 1 }
        // 2 of 3 right rounds to 67%.
        assert("67%" in texts(history.list))
        history.list.getChildAt(0).performClick()
        val exam = next<ExamHistoryActivity>(history)
        waitFor { exam.tabs.tabCount > 0 }
        // Each tab is shown in turn, and its list is read from the fragment visible there.
        val records = (0 until exam.tabs.tabCount).flatMap { tab ->
            exam.viewPager.currentItem = tab
            waitFor { exam.supportFragmentManager.fragments.any { it.isMenuVisible && it.view != null } }
            texts(exam.supportFragmentManager.fragments.single { it.isMenuVisible }.view!!.findViewById(R.id.list))
        }
        // "orrect" picks out both "Correct" and "Incorrect", and sorting makes the order of the
        // tabs irrelevant.
        assertEquals(listOf("Correct", "Correct", "Incorrect"), records.filter { it.endsWith("orrect") }.sorted())
        exam.supportFragmentManager.fragments.single { it.isMenuVisible }.view!!.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        val review = next<ExamHistoryActivity>(exam)
        waitFor { review.supportFragmentManager.fragments.any { it.isMenuVisible } }
        val (page, question) = shownQuestion(review)
        assert(texts(page).containsAll(listOf(question.answer, question.distractors.first())))
    }
}
