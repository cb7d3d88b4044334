/*
 * Shows a list of answer choices and tracks one selected answer. A click stores the clicked
 * choice, reports it to the listener, then rebinds every row so that only the row matching the
 * selection draws as selected.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.viewholder.ChoiceAnswerViewHolder

class AnswerAdapter(
        private val answers: List<String>,
        private var selectedAnswer: String?,
        private val listener: (String) -> Unit
) : RecyclerView.Adapter<ChoiceAnswerViewHolder>() {

    override fun onBindViewHolder(holder: ChoiceAnswerViewHolder, position: Int) {
        val answer = answers[holder.adapterPosition]
        holder.bindAnswer(answer, selectedAnswer == answer)
    }

    override fun getItemCount(): Int = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): ChoiceAnswerViewHolder {
        val holder = ChoiceAnswerViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            selectedAnswer = answers[holder.adapterPosition]
            listener.invoke(selectedAnswer!!)
            // Rebinding every row, not just the clicked one, is what clears the selected mark from
            // the previously chosen row.
            notifyItemRangeChanged(0 /* positionStart */, itemCount /* itemCount */)
        }
        return holder
    }
}
