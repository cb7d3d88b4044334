/*
 * Shows question records in a RecyclerView. setRecords replaces the whole list and redraws all
 * rows, and tapping a row passes that row's current position and record to the listener given to
 * the constructor.
 */
package com.cyriro.feature.qotd

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.model.QuestionRecord
import com.cyriro.viewholder.QuestionOfTheDayViewHolder

class QuestionOfTheDayAdapter(private val listener: (Int, QuestionRecord) -> Unit) : RecyclerView.Adapter<QuestionOfTheDayViewHolder>() {

    private val records: MutableList<QuestionRecord> = mutableListOf()

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionOfTheDayViewHolder {
        return QuestionOfTheDayViewHolder.Factory.create(parent)
    }

    override fun onBindViewHolder(holder: QuestionOfTheDayViewHolder, position: Int) {
        holder.bind(records[position])

        holder.itemView.setOnClickListener {
            // Reads the position when the row is tapped, not when it was bound. A row with no
            // valid position finds no record, and the tap is ignored.
            val record = records.getOrNull(holder.adapterPosition) ?: return@setOnClickListener
            listener(holder.adapterPosition, record)
        }
    }

    fun setRecords(newRecords: List<QuestionRecord>) {
        records.clear()
        records.addAll(newRecords)
        notifyDataSetChanged()
    }
}
