/*
 * Lists past exams and reports a tapped exam to the listener; a null list shows zero rows.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.data.store.Exam
import com.cyriro.viewholder.PastExamViewHolder

class PastExamAdapter(
        private val items: List<Exam>?,
        private val listener: (Exam) -> Unit
): RecyclerView.Adapter<PastExamViewHolder>() {

    override fun onBindViewHolder(holder: PastExamViewHolder, position: Int) {
        // This runs only when getItemCount is above zero, which means items is not null.
        holder.bind(items!![position])
        // The listener is set again on every bind and reads adapterPosition at click time, so it
        // targets the row the holder currently shows.
        holder.itemView.setOnClickListener {
            listener.invoke(items[holder.adapterPosition])
        }
    }

    override fun getItemCount(): Int {
        return if (items == null) {
            0
        } else items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): PastExamViewHolder {
        return PastExamViewHolder.create(parent)
    }
}
