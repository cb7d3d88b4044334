/*
 * A RecyclerView adapter over QuestionRecord rows, each drawn by ExamMetricsQuestionViewHolder,
 * that reports taps with the row's position and record. setRecords replaces the whole list and
 * redraws every row.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.model.QuestionRecord
import com.cyriro.viewholder.ExamMetricsQuestionViewHolder

class RecordAdapter(private val listener: (Int, QuestionRecord) -> Unit) : RecyclerView.Adapter<ExamMetricsQuestionViewHolder>() {

    private val records = mutableListOf<QuestionRecord>()

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamMetricsQuestionViewHolder {
        val holder = ExamMetricsQuestionViewHolder.create(parent)
        // The position is read at click time. getOrNull ignores taps on a row with no valid
        // position, such as one being removed.
        holder.itemView.setOnClickListener { records.getOrNull(holder.adapterPosition)?.let { listener(holder.adapterPosition, it) } }
        return holder
    }

    override fun onBindViewHolder(holder: ExamMetricsQuestionViewHolder, position: Int) {
        holder.bind(records[position])
    }

    fun setRecords(newRecords: List<QuestionRecord>) {
        records.clear()
        records.addAll(newRecords)
        notifyDataSetChanged()
    }
}
