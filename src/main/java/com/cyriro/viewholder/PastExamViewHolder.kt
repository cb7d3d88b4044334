/*
 * Shows a past exam as its formatted date and a coloured percentage. All three values come from
 * ExamStats: the title from formatExamDate, the text from formatPercent, and the colour from
 * getProgress passed through ScoreFormatter.scoreColor.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.ExamStats
import com.cyriro.account.ScoreFormatter
import com.cyriro.ceh.R
import com.cyriro.data.store.Exam

/**
 * With a private constructor, instances can only be made through Factory.create, which inflates
 * the item_past_exam layout.
 */
class PastExamViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {

    val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val examPercentTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }

    companion object Factory {
        fun create(parent: ViewGroup): PastExamViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_past_exam, parent, false)
            return PastExamViewHolder(view)
        }
    }

    fun bind(exam: Exam) {
        titleTextView.text = ExamStats.formatExamDate(exam)
        // Visibility is set on every bind instead of relying on the layout's default state.
        examPercentTextView.visibility = View.VISIBLE
        // The colour is based on getProgress, while the displayed text comes from formatPercent.
        examPercentTextView.setTextColor(ContextCompat.getColor(itemView.context, ScoreFormatter.scoreColor(ExamStats.getProgress(exam))))
        examPercentTextView.text = ExamStats.formatPercent(exam)
    }
}
