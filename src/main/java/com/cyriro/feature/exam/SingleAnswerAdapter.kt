/*
 * Shows the answers to a single-answer question, each with its correctness and whether it is the
 * user's choice. The first tap sets the choice, reports it and redraws the rows; later taps do
 * nothing.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.AnswerChecker
import com.cyriro.data.Question
import com.cyriro.viewholder.AnswerResultViewHolder

class SingleAnswerAdapter(
        private val question: Question,
        private val answers: List<String>,
        private var selectedAnswer: String?,
        private val listener: (String) -> Unit
) : RecyclerView.Adapter<AnswerResultViewHolder>() {

    override fun onBindViewHolder(holder: AnswerResultViewHolder, position: Int) {
        val answer = answers[position]
        // Until a choice is made no row is selected. Correctness is passed to every row, and the
        // view holder decides how it is shown.
        val isSelected = selectedAnswer == answer
        val isCorrect = AnswerChecker.isCorrect(question, answer)
        holder.bindAnswer(answer, isCorrect, isSelected)
    }

    override fun getItemCount(): Int = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): AnswerResultViewHolder {
        val holder = AnswerResultViewHolder.create(parent)
        holder.itemView.setOnClickListener {
            // Only the first choice counts. Once selectedAnswer is set, whether by a tap or by the
            // constructor, taps are ignored, so an answer given earlier cannot be changed here.
            if (selectedAnswer == null) {
                selectedAnswer = answers[holder.adapterPosition]
                listener.invoke(selectedAnswer!!)
                // Rebinding every row lets each row redraw with its selection state after the
                // choice.
                notifyItemRangeChanged(0 /* positionStart */, itemCount /* itemCount */)
            }
        }
        return holder
    }
}
