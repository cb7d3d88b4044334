/*
 * Shows how ready the user is in two lists: a score per knowledge area, computed from the user's
 * recorded answers, and the subject metrics, sorted with SubjectComparator(false). initView builds
 * both adapters and RecyclerViews, then runs one Rx chain. loadKnowledgeAreas does its reads when
 * the chain is subscribed, the map step adds the subject metrics, and the success callback fills
 * both lists at once. On error, neither list is filled and a snackbar is shown. Tapping a row in
 * either list opens ExamHistoryActivity for that row's knowledge area name.
 */
package com.cyriro.feature.readiness

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.commit451.aloy.AloyAdapter
import com.cyriro.account.SubjectComparator
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.DrawerActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.AnswerRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.model.KnowledgeArea
import com.cyriro.model.KnowledgeAreaProgress
import com.cyriro.stats.KnowledgeAreaCalculator
import com.cyriro.ui.ListDividerDecoration
import com.cyriro.viewholder.KnowledgeAreaViewHolder
import com.cyriro.viewholder.SubjectViewHolder
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_exam_readiness.*
import timber.log.Timber

/**
 * How ready the user is: the score in each knowledge area from the answers given, and the progress through each subject.
 */
class ExamReadinessActivity : DrawerActivity() {

    /**
     * Both adapters are lateinit because they are assigned in initView; their click listeners read
     * them only on a click, which comes after assignment.
     */
    private lateinit var knowledgeAreaAdapter: AloyAdapter<KnowledgeArea, KnowledgeAreaViewHolder>
    private lateinit var subjectAdapter: AloyAdapter<KnowledgeAreaProgress, SubjectViewHolder>

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_exam_readiness, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // savedInstanceState is null only on a fresh start, so a recreated activity does not log a
        // second view.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackExamReadinessViewed()
        }
        toolbar.setTitle(R.string.exam_readiness_title)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener { openDrawer() }

        // The item is looked up by holder.adapterPosition when the click happens, not when the row
        // is bound, so the click follows the row's current position.
        knowledgeAreaAdapter = AloyAdapter({ parent, _ ->
            KnowledgeAreaViewHolder.create(parent).also { holder ->
                holder.itemView.setOnClickListener { openKnowledgeArea(knowledgeAreaAdapter.items[holder.adapterPosition].name) }
            }
        }) { holder, _, item -> holder.bind(item) }
        // A subject row opens the same history screen as an area row, keyed by the subject's
        // knowledgeArea string.
        subjectAdapter = AloyAdapter({ parent, _ ->
            SubjectViewHolder.create(parent).also { holder ->
                holder.itemView.setOnClickListener { openKnowledgeArea(subjectAdapter.items[holder.adapterPosition].knowledgeArea) }
            }
        }) { holder, _, item -> holder.bind(item) }

        listKnowledgeAreas.layoutManager = LinearLayoutManager(this)
        listKnowledgeAreas.addItemDecoration(ListDividerDecoration(this))
        listKnowledgeAreas.isNestedScrollingEnabled = false
        listKnowledgeAreas.adapter = knowledgeAreaAdapter
        listSubjects.layoutManager = LinearLayoutManager(this)
        listSubjects.addItemDecoration(ListDividerDecoration(this))
        listSubjects.isNestedScrollingEnabled = false
        listSubjects.adapter = subjectAdapter

        // The pair keeps the areas and the sorted subjects together, so both adapters are filled
        // in one callback. An error in either read reaches the same error handler.
        loadKnowledgeAreas()
            .map { areas -> Pair(areas, QuestionMetricsCache.getSubjectMetrics().blockingGet().sortedWith(SubjectComparator(false))) }
            .autoDisposeWithActivity(this)
            .subscribe({ (areas, subjects) ->
                knowledgeAreaAdapter.addAll(*areas.toTypedArray())
                // addAll appends to the list. initView fills each list once per creation, so the
                // lists start empty.
                subjectAdapter.addAll(*subjects.toTypedArray())
                // The empty text depends only on the areas, so subjects can still be listed while
                // it shows.
                textNoAnswers.visibility = if (areas.isEmpty()) View.VISIBLE else View.GONE
            }, {
                Timber.e(it)
                // The error is logged, then the user sees a generic message, whatever step failed.
                snackbar(getString(R.string.unable_to_load_answers))
            })
    }

    /** The score in each knowledge area over the questions answered so far. */
    private fun loadKnowledgeAreas(): Single<List<KnowledgeArea>> = Single.defer {
        // Inside defer, these blocking reads run only when the Single is subscribed, not when
        // loadKnowledgeAreas is called.
        val records = AnswerRepository.loadRecords().blockingGet()
        // Serials are turned into a set, so several answers to one question keep it only once. For
        // example, records for serials 5, 5 and 9 give {5, 9}.
        val answered = records.map { it.questionSerial }.toSet()
        // Only cached questions whose serial was answered pass the filter. All the records still
        // go to the calculator.
        val questions = QuestionCache.allQuestions.blockingGet().values.filter { it.serial in answered }
        Single.just(KnowledgeAreaCalculator.calculateStats(questions, records))
    }

    private fun openKnowledgeArea(knowledgeArea: String) {
        startActivity(ExamHistoryActivity.createIntent(this, knowledgeArea))
    }

    companion object {
        /**
         * The intent carries no extras; start returns this same intent.
         */
        fun createIntent(context: Context): Intent = Intent(context, ExamReadinessActivity::class.java)

        /** The intent the drawer starts: the same as [createIntent]. */
        fun start(context: Context): Intent = createIntent(context)
    }
}
