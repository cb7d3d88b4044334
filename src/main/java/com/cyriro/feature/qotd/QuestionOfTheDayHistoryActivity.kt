/*
 * Displays the question-of-the-day answer history with a sort picker, pull-to-refresh, counts and
 * a correct-answers gauge. initView builds the sort options and sets up the toolbar and list, then
 * calls reloadHistory; the sort dialog and the swipe gesture call it again. Each load asks
 * QotdRepository for stats in the chosen order, fills the adapter, then works out the streak and
 * the correct/attempted figures from the same records. Tapping a row opens the detail screen for
 * that record.
 */
package com.cyriro.feature.qotd

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.account.ScoreFormatter
import com.cyriro.account.StreakCalculator
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.setTextColorRes
import com.cyriro.data.store.QotdRepository
import com.cyriro.model.NamedId
import com.cyriro.model.QuestionRecord
import com.cyriro.ui.GaugeAnimator
import com.cyriro.ui.ListDividerDecoration

import kotlinx.android.synthetic.main.activity_question_of_the_day_history.*
import timber.log.Timber

class QuestionOfTheDayHistoryActivity : BaseActivity() {

    private lateinit var adapter: QuestionOfTheDayAdapter
    private val sortOptions: MutableList<NamedId> = mutableListOf()
    /**
     * The selected sort option. It is set in initView before reloadHistory first runs, because
     * reloadHistory reads its id.
     */
    private lateinit var order: NamedId

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, QuestionOfTheDayHistoryActivity::class.java)
        }
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_question_of_the_day_history, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            AnalyticsTracker.trackQotdHistoryViewed()
        }

        // Each id is passed to loadAnswerStats as the order key. For the last two entries the list
        // position differs from the id, so a dialog index must be mapped through sortOptions
        // before it is used as an id.
        sortOptions.add(NamedId(0, getString(R.string.qotd_history_date_descending)))
        sortOptions.add(NamedId(1, getString(R.string.qotd_history_date_ascending)))
        sortOptions.add(NamedId(3, getString(R.string.qotd_history_incorrect_answers)))
        sortOptions.add(NamedId(2, getString(R.string.qotd_history_correct_answers)))
        order = sortOptions.first()

        toolbar.setTitle(R.string.qotd_history_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        toolbar.inflateMenu(R.menu.filter)
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.action_filter) {
                // order always holds an element of sortOptions, so the dialog opens with the
                // current choice preselected.
                val index = sortOptions.indexOf(order)
                MaterialDialog.Builder(this)
                    .title(getString(R.string.qotd_history_sort_questions))
                    .content(R.string.qotd_history_sort_questions_message)
                    .items(sortOptions)
                    .itemsCallbackSingleChoice(index) { _, _, which, _ ->
                        if (which != -1) {
                            // which is -1 when nothing is selected. Otherwise it indexes
                            // sortOptions, and the new order starts a fresh load.
                            order = sortOptions[which]
                            reloadHistory()
                        }
                        true
                    }
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show()
                true
            } else false
        }

        swipeRefreshLayout.setOnRefreshListener { reloadHistory() }

        // position is unused; only the record is handed to the detail screen.
        adapter = QuestionOfTheDayAdapter { position, record ->
            val detailIntent = QuestionOfTheDayDetailActivity.createIntent(this, record)
            startActivity(detailIntent)
        }

        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(ListDividerDecoration(this))
        list.isNestedScrollingEnabled = false
        list.adapter = adapter
        reloadHistory()
    }

    /**
     * The refresh spinner is turned on here and turned off by both result paths. On failure, an
     * indefinite snackbar offers a retry that calls this method again.
     */
    private fun reloadHistory() {
        swipeRefreshLayout.isRefreshing = true
        QotdRepository.loadAnswerStats(order.id)
            .map { it.questionRecords }
            .autoDisposeWithActivity(this)
            .subscribe({ records ->
                swipeRefreshLayout.isRefreshing = false
                // The question section is only ever made visible here, so a later empty result
                // leaves it shown.
                if (records.isNotEmpty()) {
                    rootQuestions.visibility = View.VISIBLE
                }
                adapter.setRecords(records)

                showStreak(records)

                // Each question counts once, however often it was answered
                val correctRecords = records.filter { it.answerRecord.isCorrectAnswer }.distinctBy { it.question.serial }
                // Example: records for serials 5, 5 and 7, with one correct answer on 5, give 1
                // correct out of 2 attempted.
                val totalQuestions = records.distinctBy { it.question.serial }.size
                showStats(correctRecords.size, totalQuestions)
            }, {
                Timber.e(it)
                swipeRefreshLayout.isRefreshing = false
                val snackbar = Snackbar.make(root, R.string.unable_to_load_answers, Snackbar.LENGTH_INDEFINITE)
                snackbar.setAction(R.string.retry) { reloadHistory() }
                snackbar.show()
            })
    }

    private fun showStreak(records: List<QuestionRecord>) {
        val streak = StreakCalculator.calculateStreak(records)
        // A zero streak leaves the text view unchanged.
        if (streak > 0) {
            textCurrentStreak.text = streak.toString()
        }
    }

    private fun showStats(correct: Int, attempted: Int) {
        textCorrect.text = correct.toString()
        textAttempted.text = attempted.toString()

        // -1 marks no attempts, so percent is negative and the percent label keeps its previous
        // text. Example: 3 of 4 correct gives a ratio of 0.75 and "75%".
        val ratio = (if (attempted > 0) correct / attempted.toFloat() else -1f)
        val percent = (ratio * 100).toInt()
        Timber.d("Correct percentage: $percent")
        if (percent >= 0) {
            textPercentCorrect.text = "$percent%"
            textPercentCorrect.setTextColorRes(ScoreFormatter.scoreColor(ratio))
        }

        if (correct > 0) {
            // Scales the full gauge's measured width by ratio. For example, a 400px gauge at 0.75
            // gives 300px, which is raised to 50dp in pixels if it is smaller than that.
            var width = (totalQuestionsGauge.width * ratio).toInt()
            // Keep the gauge at least 50dp wide
            if (width <= (50 * resources.displayMetrics.density).toInt()) {
                width = (50 * resources.displayMetrics.density).toInt()
            }
            GaugeAnimator.animate(correctQuestionsGauge, width, duration = 0)
        }
    }
}
