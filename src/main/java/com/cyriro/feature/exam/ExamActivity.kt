/*
 * Runs one exam taken from the app-wide cache. canProceed reads the InProgressExam and its
 * questions, initView loads the matching Question objects by serial and pairs them, and showPages
 * builds a pager whose per-page mode depends on grading and the exam mode. Each answer, flag
 * change and pause pins the in-progress exam through ExamRepository, so it can be picked up again.
 * The timer adds the time since the last resume to the stored durationSeconds, which onPause and
 * submit fold back into the exam. Once grading succeeds, the graded Exam switches every page to
 * complete mode and hides the flag and submit actions.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.App
import com.cyriro.account.ExamStats
import com.cyriro.account.ScoreFormatter
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.analytics2.SyncAfterExamJob
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.addOnPageSelectedListener
import com.cyriro.core.setTextColorRes
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question
import com.cyriro.data.store.Exam
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.model.ExamQuestionPair
import com.cyriro.model.ExamQuestions
import com.cyriro.ui.DialogFactory
import kotlinx.android.synthetic.main.activity_exam.*
import timber.log.Timber

/**
 * The exam in progress: one page per question, flagging, the timer, then submitting and grading it.
 */
class ExamActivity : BaseActivity(), QuestionFragment.QuestionFragmentListener {

    /**
     * Set in canProceed from the cached ExamQuestions. Every later step reads these, so canProceed
     * must have returned true first.
     */
    private lateinit var exam: InProgressExam
    private lateinit var questions: List<InProgressExamQuestion>
    private lateinit var displayConfig: ExamDisplayConfig
    private var isRetake = false

    /**
     * One pair per entry of questions, in the same order, so a pager position indexes both. The
     * list stays empty until the questions finish loading.
     */
    private var pairs: List<ExamQuestionPair> = emptyList()
    private var adapter: ExamPagerAdapter? = null
    /**
     * Null until grading succeeds. Once set, the timer stays stopped, onPause stops pinning and
     * every page shows as complete.
     */
    private var gradedExam: Exam? = null

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock start of the current timed stretch. elapsedSeconds measures from here.
     */
    private var resumedAt = 0L
    /**
     * Redraws the elapsed time as m:ss, so 125 seconds shows 2:05. It reposts itself every second
     * until removeCallbacks in onPause or submit.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            val seconds = elapsedSeconds()
            toolbar.subtitle = String.format("%d:%02d", seconds / 60, seconds % 60)
            timerHandler.postDelayed(this, 1000)
        }
    }

    override fun canProceed(savedInstanceState: Bundle?): Boolean {
        // With no cached exam there is nothing to show, so the activity stops here.
        val examQuestions = App.instance.getCachedData(KEY_EXAM) as ExamQuestions? ?: return false
        exam = examQuestions.exam
        questions = examQuestions.questions
        // The display config is required, and a missing extra throws here.
        displayConfig = intent.getParcelableExtra(EXTRA_DISPLAY_CONFIG)!!
        isRetake = intent.getBooleanExtra(EXTRA_IS_RETAKE, false)
        return true
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.exam)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_flag -> {
                    toggleFlag()
                    true
                }
                R.id.action_submit -> {
                    confirmSubmit()
                    true
                }
                else -> false
            }
        }

        viewPager.addOnPageSelectedListener { showPosition(it) }
        buttonPrevious.setOnClickListener { viewPager.currentItem = viewPager.currentItem - 1 }
        buttonNext.setOnClickListener { viewPager.currentItem = viewPager.currentItem + 1 }

        // Questions are looked up by serial. getValue below throws if a serial has no loaded
        // question.
        QuestionCache.getQuestionsBySerials(questions.map { it.questionId })
            .autoDisposeWithActivity(this)
            .subscribe({ loaded ->
                val bySerial = loaded.associateBy { it.serial }
                pairs = questions.map { ExamQuestionPair(it, bySerial.getValue(it.questionId)) }
                showPages(displayConfig.startingIndex)
            }, {
                Timber.e(it)
                toast(getString(R.string.exam_load_error))
                finish()
            })
    }

    override fun onResume() {
        super.onResume()
        // Starts a new timed stretch. Time spent paused is never counted, because onPause already
        // saved the earlier total.
        resumedAt = System.currentTimeMillis()
        if (displayConfig.showTimer && gradedExam == null) {
            timerHandler.post(timerTick)
        }
    }

    override fun onPause() {
        super.onPause()
        // Folds the time since resume into durationSeconds before pinning, so the saved exam
        // carries the running total. After grading, nothing is pinned.
        timerHandler.removeCallbacks(timerTick)
        if (gradedExam == null) {
            exam.durationSeconds = elapsedSeconds()
            ExamRepository.pinInProgressExam(exam, questions)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Re-caches the exam under the same key canProceed reads, so a recreated activity finds it
        // with its latest answers.
        App.instance.cacheData(KEY_EXAM, ExamQuestions(exam, questions))
    }

    override fun onAnswerSelected(answer: String) {
        // The answer belongs to the question on the current page. It is pinned at once so it is
        // not lost if the activity is killed.
        val question = pairs[viewPager.currentItem].inProgressExamQuestion
        question.answersJson = answer
        question.submitted = true
        ExamRepository.pinInProgressExam(exam, questions)
        showPosition(viewPager.currentItem)
    }

    override fun getChosenAnswers(question: Question): Set<String> {
        // Finds the question by serial among the pairs. Before the pairs load, or for an unknown
        // serial, no answers are chosen.
        return pairs.firstOrNull { it.question.serial == question.serial }?.inProgressExamQuestion?.answers?.toSet() ?: emptySet()
    }

    /**
     * Stored seconds plus whole seconds since resumedAt. For example, 300 stored and 65,400 ms
     * since resume gives 300 + 65 = 365.
     */
    private fun elapsedSeconds(): Long = exam.durationSeconds + (System.currentTimeMillis() - resumedAt) / 1000

    private fun showPages(position: Int) {
        // Each page's mode is chosen here. After grading every page is complete. In study mode (0)
        // an answered question is complete and an unanswered one is study. Any other mode is a
        // plain exam.
        val pagerAdapter = ExamPagerAdapter(supportFragmentManager, pairs) { pair ->
            when {
                gradedExam != null -> QuestionFragment.QuestionMode.IS_COMPLETE
                exam.examMode == MODE_STUDY && pair.inProgressExamQuestion.answersJson != null -> QuestionFragment.QuestionMode.IS_COMPLETE
                exam.examMode == MODE_STUDY -> QuestionFragment.QuestionMode.IS_STUDY
                else -> QuestionFragment.QuestionMode.IS_EXAM
            }
        }
        adapter = pagerAdapter
        viewPager.adapter = pagerAdapter
        // showPosition is called directly so the toolbar and buttons reflect the start page
        // without waiting on the pager's listener.
        viewPager.currentItem = position
        showPosition(position)
    }

    private fun showPosition(position: Int) {
        // Nothing is shown until the pairs load, which also keeps pairs[position] off an empty
        // list.
        if (pairs.isEmpty()) return
        // The title is 1-based, so position 4 of 20 pairs shows question 5 of 20.
        toolbar.title = getString(R.string.exam_question_position, position + 1, pairs.size)
        // Counts over all questions. A question counts as answered once its answers JSON is
        // non-null.
        val answered = questions.count { it.answersJson != null }
        textProgress.text = getString(R.string.exam_answered_count, answered, pairs.size)
        // Previous is disabled on the first page and Next on the last.
        buttonPrevious.isEnabled = position > 0
        buttonNext.isEnabled = position < pairs.size - 1
        val graded = gradedExam != null
        toolbar.menu.findItem(R.id.action_flag).isVisible = !graded
        toolbar.menu.findItem(R.id.action_submit).isVisible = !graded
        toolbar.menu.findItem(R.id.action_flag).setTitle(
            if (pairs[position].inProgressExamQuestion.flagged) R.string.exam_unflag else R.string.exam_flag)
    }

    private fun toggleFlag() {
        val question = pairs[viewPager.currentItem].inProgressExamQuestion
        question.flagged = !question.flagged
        // Updates the flag icon on the adapter's primary page in place, without rebuilding the
        // pages.
        adapter?.primaryItem?.setFlagged(question.flagged)
        ExamRepository.pinInProgressExam(exam, questions)
        showPosition(viewPager.currentItem)
    }

    private fun confirmSubmit() {
        // With every question answered it submits at once. Otherwise it asks first, naming how
        // many are unanswered.
        val unanswered = questions.count { it.answersJson == null }
        if (unanswered == 0) {
            submit()
            return
        }
        MaterialDialog.Builder(this)
            .title(R.string.exam_submit_title)
            .content(getString(R.string.exam_submit_unanswered, unanswered))
            .positiveText(R.string.exam_submit)
            .negativeText(R.string.cancel)
            .onPositive { _, _ -> submit() }
            .show()
    }

    private fun submit() {
        // Stops the timer and folds elapsed time into the exam before grading. resumedAt is reset
        // so a later elapsedSeconds doesn't count the same time twice.
        timerHandler.removeCallbacks(timerTick)
        exam.durationSeconds = elapsedSeconds()
        resumedAt = System.currentTimeMillis()
        val loading = DialogFactory.showLoading(this, getString(R.string.exam_grading), false)
        ExamRepository.gradeInProgressExam(exam, questions, isRetake)
            .autoDisposeWithActivity(this)
            .subscribe({ graded ->
                loading.dismiss()
                AnalyticsTracker.trackExamSubmitted()
                SyncAfterExamJob.schedule()
                showGrade(graded)
            }, {
                Timber.e(it)
                loading.dismiss()
                // On failure the exam stays ungraded and can be submitted again. The timer resumes
                // from now on top of the saved duration.
                resumedAt = System.currentTimeMillis()
                if (displayConfig.showTimer) timerHandler.post(timerTick)
                snackbar(getString(R.string.exam_grade_error))
            })
    }

    private fun showGrade(graded: Exam) {
        gradedExam = graded
        // The total counts only right and wrong answers, so 14 right and 4 wrong shows 14 of 18.
        val total = graded.examQuestionsCorrect + graded.examQuestionsWrong
        textGrade.text = getString(R.string.exam_grade, ExamStats.formatPercent(graded), graded.examQuestionsCorrect, total)
        textGrade.setTextColorRes(ScoreFormatter.scoreColor(ExamStats.getProgress(graded)))
        textGrade.visibility = View.VISIBLE
        toolbar.subtitle = null
        // Rebuilds the pages from the first question. With gradedExam now set, each page shows as
        // complete.
        showPages(0)
    }

    companion object {
        private const val EXTRA_DISPLAY_CONFIG = "display_config"
        private const val EXTRA_IS_RETAKE = "is_retake"
        private const val KEY_EXAM = "ExamActivity.exam"

        /** The exam mode that shows whether each answer is right as soon as it is chosen. */
        const val MODE_STUDY = 0

        /**
         * The cache entry is written before the activity starts because its canProceed reads it
         * under KEY_EXAM. A second call replaces the first entry.
         */
        fun createIntent(context: Context, exam: InProgressExam, questions: List<InProgressExamQuestion>,
                         displayConfig: ExamDisplayConfig, isRetake: Boolean): Intent {
            // The exam goes through the app-wide cache: Parse objects can't go in an Intent
            App.instance.cacheData(KEY_EXAM, ExamQuestions(exam, questions))
            return Intent(context, ExamActivity::class.java)
                .putExtra(EXTRA_DISPLAY_CONFIG, displayConfig)
                .putExtra(EXTRA_IS_RETAKE, isRetake)
        }
    }
}
