/*
 * Serves four screens, chosen in initView from the intent: a review pager when a review position
 * is given, one exam's answers grouped by knowledge area when the exam flag is set, the exams with
 * answers in one knowledge area when it is named, and otherwise the list of past exams. Opening an
 * exam or a question restarts this same activity with new extras, passing the exam or records
 * through the app-wide cache under KEY_EXAM or KEY_REVIEW rather than in the intent. canProceed
 * checks the cache entry the chosen screen needs. Answers are read-only here.
 */
package com.cyriro.feature.exam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.cyriro.App
import com.cyriro.account.ExamStats
import com.cyriro.account.RecordFilter
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.addOnPageSelectedListener
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRepository
import com.cyriro.data.store.Exam
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.model.QuestionRecord
import com.cyriro.model.QuestionResult
import com.cyriro.ui.ListDividerDecoration
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_exam_history.*
import timber.log.Timber

/**
 * The past exams; one exam's answers by knowledge area; the exams of one knowledge area; and the review of answers.
 */
class ExamHistoryActivity : BaseActivity(), ExamQuestionsFragment.Listener, QuestionFragment.QuestionFragmentListener {

    /**
     * Filled in canProceed only for the review screen, and empty otherwise. getChosenAnswers reads
     * from it.
     */
    private var reviewRecords: List<QuestionRecord> = emptyList()

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_history, container, false)
    }

    override fun canProceed(savedInstanceState: Bundle?): Boolean {
        if (intent.hasExtra(EXTRA_REVIEW_POSITION)) {
            // The review screen can't run without its cached records, so the activity stops when
            // they are missing.
            reviewRecords = App.instance.getCachedData(KEY_REVIEW) as List<QuestionRecord>? ?: return false
        }
        // The exam screen likewise needs its cached exam. The other two screens need nothing
        // cached.
        return !intent.hasExtra(EXTRA_EXAM) || App.instance.getCachedData(KEY_EXAM) != null
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(ListDividerDecoration(this))

        val knowledgeArea = intent.getStringExtra(EXTRA_KNOWLEDGE_AREA)
        // The order sets priority: a review position wins over the exam flag, which wins over a
        // knowledge area.
        when {
            intent.hasExtra(EXTRA_REVIEW_POSITION) -> showReview(intent.getIntExtra(EXTRA_REVIEW_POSITION, 0))
            intent.hasExtra(EXTRA_EXAM) -> showExam(App.instance.getCachedData(KEY_EXAM) as Exam)
            knowledgeArea != null -> showKnowledgeArea(knowledgeArea)
            else -> {
                // Tracked only on a fresh start, not when recreated from saved state.
                if (savedInstanceState == null) {
                    AnalyticsTracker.trackExamHistoryViewed()
                }
                showExams()
            }
        }
    }

    private fun showExams() {
        toolbar.setTitle(R.string.exam_history_title)
        list.visibility = View.VISIBLE
        ExamRepository.loadExams()
            .autoDisposeWithActivity(this)
            .subscribe({ exams ->
                list.adapter = PastExamAdapter(exams) { openExam(it) }
                showEmpty(exams.isEmpty())
            }, { showError(it) })
    }

    private fun showKnowledgeArea(knowledgeArea: String) {
        toolbar.title = knowledgeArea
        list.visibility = View.VISIBLE
        // Records and then exams are loaded one after the other, the exams by blocking inside map,
        // on the thread the chain runs on.
        loadRecords()
            .map { records -> Pair(records, ExamRepository.loadExams().blockingGet()) }
            .autoDisposeWithActivity(this)
            .subscribe({ (records, exams) ->
                val areaExams = exams.filter { ExamStats.countRecords(it, records, knowledgeArea).let { count -> count.correctCount + count.incorrectCount > 0 } }
                val adapter = KnowledgeAreaExamAdapter(records, knowledgeArea) { openExam(it) }
                adapter.setItems(areaExams)
                list.adapter = adapter
                showEmpty(areaExams.isEmpty())
            }, { showError(it) })
    }

    private fun showExam(exam: Exam) {
        toolbar.title = ExamStats.formatExamDate(exam)
        toolbar.subtitle = ExamStats.formatPercent(exam)
        loadRecords()
            .autoDisposeWithActivity(this)
            .subscribe({ records ->
                val byArea = records.filter { it.answerRecord.exam?.examDate == exam.examDate }
                    .groupBy { it.question.knowledgeArea }
                    .toSortedMap()
                // Tab positions index this list, so tab titles and their fragments stay in the
                // same order.
                val areas = byArea.keys.toList()
                viewPager.visibility = View.VISIBLE
                tabs.visibility = View.VISIBLE
                viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
                    override fun getCount(): Int = areas.size

                    override fun getItem(position: Int): Fragment =
                        ExamQuestionsFragment.newInstance(position, byArea.getValue(areas[position]), getString(R.string.exam_history_no_answers))

                    override fun getPageTitle(position: Int): CharSequence = areas[position]
                }
                tabs.setupWithViewPager(viewPager)
                // An exam with no matching records shows the empty text and no tabs.
                showEmpty(areas.isEmpty())
            }, { showError(it) })
    }

    private fun showReview(position: Int) {
        toolbar.setTitle(R.string.exam_history_review_title)
        viewPager.visibility = View.VISIBLE
        listIndex.visibility = View.VISIBLE
        listIndex.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        viewPager.adapter = RecordPagerAdapter(supportFragmentManager, reviewRecords)
        // showIndex runs on each page change and once here for the start page.
        viewPager.addOnPageSelectedListener { showIndex(it) }
        viewPager.currentItem = position
        showIndex(position)
    }

    private fun showIndex(position: Int) {
        // The index adapter is rebuilt on every page change with the new position marked. Each
        // entry's flag and correctness come from its record.
        val results = reviewRecords.map {
            QuestionResult(it.question, it.metric.isFlagged, it.answerRecord.isCorrectAnswer)
        }
        listIndex.adapter = RecordIndexAdapter(results, true, position) { viewPager.currentItem = it }
        listIndex.scrollToPosition(position)
        // 1-based, so position 0 of 12 records shows 1 of 12.
        toolbar.subtitle = getString(R.string.exam_question_position, position + 1, reviewRecords.size)
    }

    override fun onQuestionSelected(position: Int, records: List<QuestionRecord>, record: QuestionRecord) {
        // Records are cached before the review starts so its canProceed finds them. Only one
        // review list is cached at a time, so a later call replaces it.
        App.instance.cacheData(KEY_REVIEW, records)
        startActivity(Intent(this, ExamHistoryActivity::class.java).putExtra(EXTRA_REVIEW_POSITION, position))
    }

    override fun onAnswerSelected(answer: String) {
        // Answers of past exams can't change
    }

    override fun getChosenAnswers(question: Question): Set<String> {
        // The chosen answers are the record's tags. A question with no record has none.
        val record = reviewRecords.firstOrNull { it.question.serial == question.serial } ?: return emptySet()
        return record.tags
    }

    private fun openExam(exam: Exam) {
        // The exam is cached under KEY_EXAM, and the boolean extra only selects the exam screen.
        App.instance.cacheData(KEY_EXAM, exam)
        startActivity(Intent(this, ExamHistoryActivity::class.java).putExtra(EXTRA_EXAM, true))
    }

    /** Every answer with its question and metrics. */
    private fun loadRecords(): Single<List<QuestionRecord>> = Single.defer {
        // Builds records from all cached questions, every answer record and the cached metrics,
        // each fetched by blocking. The defer wrapper makes this run at subscription time instead
        // of when loadRecords is called.
        Single.just(RecordFilter.buildRecords(
            QuestionCache.allQuestions.blockingGet().values,
            AnswerRepository.loadRecords().blockingGet(),
            QuestionMetricsCache.loadCachedMetrics().blockingGet().values))
    }

    private fun showEmpty(empty: Boolean) {
        textEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun showError(error: Throwable) {
        Timber.e(error)
        snackbar(getString(R.string.unable_to_load_answers))
    }

    companion object {
        private const val EXTRA_KNOWLEDGE_AREA = "knowledge_area"
        private const val EXTRA_EXAM = "exam"
        private const val EXTRA_REVIEW_POSITION = "review_position"
        private const val KEY_EXAM = "ExamHistoryActivity.exam"
        private const val KEY_REVIEW = "ExamHistoryActivity.review"

        /** The past exams, or with [knowledgeArea] the exams with answers in that knowledge area. */
        fun createIntent(context: Context, knowledgeArea: String? = null): Intent {
            // A null knowledgeArea is stored as a null extra, so getStringExtra returns null and
            // initView shows the past-exam list.
            return Intent(context, ExamHistoryActivity::class.java).putExtra(EXTRA_KNOWLEDGE_AREA, knowledgeArea)
        }
    }
}
