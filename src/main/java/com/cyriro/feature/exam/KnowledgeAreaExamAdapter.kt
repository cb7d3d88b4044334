/*
 * Lists the exams for one knowledge area, newest first, and passes the area name and the shared
 * question records to each row's binding. Tapping a row reports that exam to the listener, and
 * setItems replaces the rows.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.data.store.Exam
import com.cyriro.model.QuestionRecord
import com.cyriro.viewholder.ExamViewHolder
import com.cyriro.sorting.DateDescendingComparator
import java.util.Collections

class KnowledgeAreaExamAdapter(
        private val questionRecords: List<QuestionRecord>,
        private val knowledgeArea: String,
        private val listener: (Exam) -> Unit
): RecyclerView.Adapter<ExamViewHolder>() {

    private val items = mutableListOf<Exam>()

    override fun onBindViewHolder(holder: ExamViewHolder, position: Int) {
        holder.bind(items[position], knowledgeArea, questionRecords)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ExamViewHolder {
        val holder = ExamViewHolder.create(parent)
        holder.itemView.setOnClickListener { listener.invoke(items[holder.adapterPosition]) }
        return holder
    }

    /**
     * Passing null clears the list. The items are copied into the adapter's own list, then sorted
     * with DateDescendingComparator and fully refreshed, because the order can change anywhere in
     * the list.
     */
    fun setItems(items: Collection<Exam>?) {
        this.items.clear()
        if (items != null) {
            this.items.addAll(items)
        }
        Collections.sort(this.items, DateDescendingComparator())
        notifyDataSetChanged()
    }
}
