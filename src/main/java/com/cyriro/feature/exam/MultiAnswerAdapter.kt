/*
 * Shows the results of a multi-answer question. Each row is bound with whether AnswerChecker
 * counts the answer as correct and whether it is marked; there is no click handling.
 */
package com.cyriro.feature.exam

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.AnswerChecker
import com.cyriro.data.Question
import com.cyriro.viewholder.AnswerResultViewHolder

class MultiAnswerAdapter(
        private var question: Question,
        private var answers: List<String>,
        currentlySelectedAnswers: Set<String>
): RecyclerView.Adapter<AnswerResultViewHolder>() {

    private val selectedAnswers = mutableSetOf<String>()

    /**
     * The given set is copied, so later changes to the caller's set do not affect the rows.
     */
    init {
        selectedAnswers.addAll(currentlySelectedAnswers)
    }

    override fun onBindViewHolder(holder: AnswerResultViewHolder, position: Int) {
        val answer = answers[position]
        val isCorrect = AnswerChecker.isCorrect(question, answer)
        // A row is marked if the user selected it or if it is correct, so a correct answer the
        // user missed is still marked, and so is a wrong one they chose.
        holder.bindAnswer(answer, isCorrect, selectedAnswers.contains(answer) || isCorrect)
    }

    override fun getItemCount(): Int = answers.size

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): AnswerResultViewHolder {
        return AnswerResultViewHolder.create(parent)
    }
}
