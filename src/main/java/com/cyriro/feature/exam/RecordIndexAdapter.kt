/*
 * Shows one row per question result, and each row is bound with the shared completion flag and
 * whether its position equals selectedIndex. Tapping a row reports its position to the listener.
 * selectedIndex is fixed in the constructor, so a tap does not move the highlight.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.model.QuestionResult
import com.cyriro.viewholder.QuestionViewHolder

class RecordIndexAdapter(
        private val records: List<QuestionResult>,
        private val isComplete: Boolean,
        private val selectedIndex: Int,
        private val listener: (Int) -> Unit
) : RecyclerView.Adapter<QuestionViewHolder>() {

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        holder.bind(records[position], isComplete, position == selectedIndex)
    }

    override fun getItemCount(): Int = records.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): QuestionViewHolder {
        val holder: QuestionViewHolder = QuestionViewHolder.create(parent)
        holder.itemView.setOnClickListener { listener.invoke(holder.adapterPosition) }
        return holder
    }
}
