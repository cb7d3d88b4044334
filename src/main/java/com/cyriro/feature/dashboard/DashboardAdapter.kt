/*
 * Shows two or three fixed rows whose positions decide both their text and their click. The
 * showPremium flag sets the row count and examAverage fills the first row; each setter notifies
 * only as much as it changed. Clicks go to the Listener chosen by the row's position at click
 * time.
 */
package com.cyriro.feature.dashboard

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R
import com.cyriro.viewholder.DashboardItemViewHolder

/**
 * The dashboard's rows: the exam average (opens the exam history), the question of the day history
 * and, while premium isn't shown, "unlock more".
 */
class DashboardAdapter(private var showPremium: Boolean, private val listener: Listener) : RecyclerView.Adapter<DashboardItemViewHolder>() {

    /**
     * A whole percent, shown as for example "82%".
     */
    private var examAverage = 0

    fun setShowPremium(showPremium: Boolean) {
        this.showPremium = showPremium
        // The row count changes between 2 and 3, so the whole list is refreshed.
        notifyDataSetChanged()
    }

    fun setExamAverage(examAverage: Int) {
        this.examAverage = examAverage
        // Only the first row shows the average, so only it is rebound.
        notifyItemChanged(ROW_EXAM_AVERAGE)
    }

    /**
     * The unlock row is last, so dropping it through the count needs no re-indexing of the others.
     */
    override fun getItemCount() = if (showPremium) 2 else 3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardItemViewHolder {
        val holder = DashboardItemViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // Read at click time so it stays right after rebinds; a holder with no position
            // matches no row.
            when (holder.adapterPosition) {
                ROW_EXAM_AVERAGE -> listener.onExamHistoryClicked()
                ROW_QOTD_HISTORY -> listener.onQotdHistoryClicked()
                ROW_UNLOCK_MORE -> listener.onUnlockMoreClicked()
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: DashboardItemViewHolder, position: Int) {
        when (position) {
            ROW_EXAM_AVERAGE -> {
                holder.textTitle.setText(R.string.dashboard_exam_average)
                holder.textExamPercent.text = "$examAverage%"
            }
            ROW_QOTD_HISTORY -> {
                holder.textTitle.setText(R.string.dashboard_qotd_history)
                holder.textExamPercent.text = ""
            }
            ROW_UNLOCK_MORE -> {
                holder.textTitle.setText(R.string.dashboard_unlock_more)
                holder.textExamPercent.text = ""
            }
        }
    }

    interface Listener {
        fun onUnlockMoreClicked()

        fun onExamHistoryClicked()

        fun onQotdHistoryClicked()
    }

    /**
     * Fixed positions: each row is found by its index in both binding and clicks.
     */
    private companion object {
        const val ROW_EXAM_AVERAGE = 0
        const val ROW_QOTD_HISTORY = 1
        const val ROW_UNLOCK_MORE = 2
    }
}
