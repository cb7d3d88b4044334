/*
 * Serves two screens chosen by the qotd extra: the exam builder and the question of the day. The
 * builder fills its controls from the profile metadata. On start it writes the choices back to the
 * profile, caches it, and opens LoadExamActivity with a config built from that profile. The
 * question of the day is fetched along with any answer given during an active streak. An existing
 * answer shows the question complete; otherwise it shows in study mode and a chosen answer is
 * submitted. qotdTags carries the chosen answers to the fragment through getChosenAnswers.
 */
package com.cyriro.feature.practice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import com.cyriro.account.AnswerChecker
import com.cyriro.account.EventBusHelper
import com.cyriro.event.QotdCompletedEvent
import com.cyriro.account.StreakCalculator
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.DrawerActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.Question
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.AnswerRepository
import com.cyriro.data.store.QotdRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.exam.QuestionFragment
import com.cyriro.model.QotdResult
import com.cyriro.model.QuestionRecord
import com.optional.core.Optional
import kotlinx.android.synthetic.main.activity_practice.*
import timber.log.Timber
import java.util.Date

/**
 * The exam builder, set up from the user's metadata; or, with [EXTRA_QOTD], today's question of the day.
 */
class PracticeActivity : DrawerActivity(), QuestionFragment.QuestionFragmentListener {

    /**
     * Set once the question of the day is shown. onAnswerSelected ignores answers until then.
     */
    private var qotdQuestion: Question? = null
    /**
     * What getChosenAnswers hands the fragment: the earlier answer's tags, or the answer just
     * chosen.
     */
    private var qotdTags: Set<String> = emptySet()

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_practice, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener { openDrawer() }

        if (intent.getBooleanExtra(EXTRA_QOTD, false)) {
            loadQotd()
        } else {
            showExamBuilder()
        }
    }

    private fun showExamBuilder() {
        toolbar.setTitle(R.string.practice_title)
        rootExamBuilder.visibility = View.VISIBLE

        // A stored count of zero or less means none is saved, so the default of 10 is used.
        val questionCount = if (profile.examBuilderNumberOfQuestions > 0) profile.examBuilderNumberOfQuestions else DEFAULT_QUESTION_COUNT
        // The seek bar is zero-based: progress 0 to 99 maps to 1 to 100 questions, so progress 24
        // shows 25.
        seekQuestionCount.max = MAX_QUESTION_COUNT - 1
        seekQuestionCount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                textQuestionCount.text = getString(R.string.practice_question_count, progress + 1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        seekQuestionCount.progress = questionCount - 1
        // Also set directly, because setting an unchanged progress doesn't call the listener.
        textQuestionCount.text = getString(R.string.practice_question_count, questionCount)
        checkStudyMode.isChecked = profile.examBuilderTestMode == ExamActivity.MODE_STUDY
        // Flagged-only starts checked when either the intent asks for it or the profile saved it.
        checkFlaggedOnly.isChecked = intent.getBooleanExtra(EXTRA_FLAGGED, false) || profile.isExamBuilderShowFlaggedQuestions

        QuestionCache.fetchCurrentSet()
            .map { it.knowledgeAreas }
            .autoDisposeWithActivity(this)
            .subscribe({ knowledgeAreas ->
                val included = profile.examBuilderKnowledgeAreas
                knowledgeAreas.forEach { area ->
                    val checkBox = layoutInflater.inflate(R.layout.item_knowledge_area_choice, rootKnowledgeAreas, false) as CheckBox
                    checkBox.text = area
                    // A null saved list means every area starts checked. Otherwise only the saved
                    // areas are checked.
                    checkBox.isChecked = included == null || included.contains(area)
                    rootKnowledgeAreas.addView(checkBox)
                }
            }, {
                Timber.e(it)
                snackbar(getString(R.string.exam_load_error))
            })

        buttonStartExam.setOnClickListener { startExam() }
    }

    private fun startExam() {
        val knowledgeAreas = mutableListOf<String>()
        // Reads the chosen areas back from the labels of the checked boxes, in their on-screen
        // order.
        for (i in 0 until rootKnowledgeAreas.childCount) {
            val checkBox = rootKnowledgeAreas.getChildAt(i) as CheckBox
            if (checkBox.isChecked) knowledgeAreas.add(checkBox.text.toString())
        }
        // Every choice is saved to the profile before building the config, because
        // ExamConfig.fromMetadata reads them from it.
        profile.examBuilderNumberOfQuestions = seekQuestionCount.progress + 1
        // An unchecked study box stores EXAM_MODE (1), which ExamActivity treats as a plain exam.
        profile.examBuilderTestMode = if (checkStudyMode.isChecked) ExamActivity.MODE_STUDY else EXAM_MODE
        profile.examBuilderKnowledgeAreas = knowledgeAreas
        profile.isExamBuilderShowFlaggedQuestions = checkFlaggedOnly.isChecked
        AccountManager.cacheAppMetadata(profile)
        startActivity(LoadExamActivity.createIntent(this, ExamConfig.fromMetadata(profile)))
    }

    private fun loadQotd() {
        toolbar.setTitle(R.string.qotd_title)
        rootQotd.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        buttonShowExplanation.setOnClickListener { qotdFragment()?.showExplanation() }

        // findTodaysAnswer runs inside map and blocks on loading the answer records.
        QotdRepository.fetchQuestionOfTheDay()
            .map { result -> Pair(result, findTodaysAnswer(result)) }
            .autoDisposeWithActivity(this)
            .subscribe({ (result, answer) ->
                progress.visibility = View.GONE
                showQotd(result, answer)
            }, {
                Timber.e(it)
                progress.visibility = View.GONE
                snackbar(getString(R.string.qotd_load_error))
            })
    }

    /** The answer already given to today's question, if any. */
    private fun findTodaysAnswer(result: QotdResult): Optional<AnswerRecord> {
        // Without an active streak no earlier answer is looked up, so the question shows
        // unanswered.
        if (!StreakCalculator.isStreakActive(profile)) return Optional.empty()
        // Takes the last question-of-the-day answer record whose serial matches today's question.
        val answer = AnswerRepository.loadRecords().blockingGet()
            .lastOrNull { it.isQotDAnswer && it.questionSerial == result.question.serial }
        return Optional(answer)
    }

    private fun showQotd(result: QotdResult, answer: Optional<AnswerRecord>) {
        val question = result.question
        qotdQuestion = question
        val answerRecord = answer.orNull()
        val mode = if (answerRecord != null) {
            // An earlier answer shows the question complete, with that answer's tags as the chosen
            // answers.
            qotdTags = QuestionRecord(question, answerRecord, result.metric).tags
            buttonShowExplanation.visibility = View.VISIBLE
            QuestionFragment.QuestionMode.IS_COMPLETE
        } else {
            QuestionFragment.QuestionMode.IS_STUDY
        }
        // The fragment is added only when none exists under TAG_QOTD, so after recreation the
        // restored fragment is kept.
        if (qotdFragment() == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.root_qotd_fragment, QuestionFragment.newInstance(question, mode, result.metric.isFlagged), TAG_QOTD)
                .commit()
        }
    }

    private fun qotdFragment(): QuestionFragment? = supportFragmentManager.findFragmentByTag(TAG_QOTD) as QuestionFragment?

    override fun onAnswerSelected(answer: String) {
        val question = qotdQuestion ?: return
        // Set before submitting so the fragment sees the new choice through getChosenAnswers even
        // if the submit fails.
        qotdTags = setOf(answer)
        // Correctness is decided here, before the submit, and picks the snackbar message.
        val isCorrect = AnswerChecker.isCorrect(question, answer)
        QotdRepository.submitAnswer(question, answer, isCorrect, Date())
            .autoDisposeWithActivity(this)
            .subscribe({
                AnalyticsTracker.trackQotdAttempted()
                EventBusHelper.post(QotdCompletedEvent())
                buttonShowExplanation.visibility = View.VISIBLE
                snackbar(getString(if (isCorrect) R.string.qotd_correct else R.string.qotd_incorrect))
            }, {
                Timber.e(it)
                snackbar(getString(R.string.qotd_submit_error))
            })
    }

    override fun getChosenAnswers(question: Question): Set<String> = qotdTags

    companion object {
        private const val EXTRA_FLAGGED = "flagged"
        private const val EXTRA_QOTD = "qotd"
        private const val TAG_QOTD = "qotd"
        private const val EXAM_MODE = 1
        private const val DEFAULT_QUESTION_COUNT = 10
        private const val MAX_QUESTION_COUNT = 100

        /**
         * Practice: the exam builder, preset to flagged questions only when [flagged]; or today's question of the
         * day when [qotd].
         */
        fun createIntent(context: Context, flagged: Boolean = false, qotd: Boolean = false): Intent {
            return Intent(context, PracticeActivity::class.java)
                .putExtra(EXTRA_FLAGGED, flagged)
                .putExtra(EXTRA_QOTD, qotd)
        }

        /** The intent the drawer starts: today's question of the day when [qotd], else the exam builder. */
        fun start(context: Context, qotd: Boolean): Intent = createIntent(context, qotd = qotd)
    }
}
