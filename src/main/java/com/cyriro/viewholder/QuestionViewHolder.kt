/*
 * Shows one question in a list of results. Its bind call sets the title, a flag icon, a marker for
 * the current question, and a status background. The status background has three states, picked
 * from the nullable correct value and the showCorrectness switch. The child views are found once
 * on first use and cached without locking.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R
import com.cyriro.model.QuestionResult

class QuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    companion object Factory {
        fun create(parent: ViewGroup): QuestionViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_question, parent, false)
            return QuestionViewHolder(v)
        }
    }

    val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val scoreStatusView: FrameLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<FrameLayout>(R.id.scoreStatusView) }
    val iconFlaggedQuestion: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconFlaggedQuestion) }
    val currentQuestionIndicator: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.currentQuestionIndicator) }

    fun bind(record: QuestionResult, showCorrectness: Boolean, isCurrent: Boolean) {
        val question = record.question
        textTitle.text = HtmlFormatter.toSpanned(question.question)
        // The flag icon shows only on flagged rows that are not current. On the current row the
        // current-question indicator takes its place.
        iconFlaggedQuestion.visibility = if (record.flagged && !isCurrent) View.VISIBLE else View.GONE
        currentQuestionIndicator.visibility = if (isCurrent) View.VISIBLE else View.GONE
        val correct = record.correct
        // When correct is null, the background is set to null. This removes any colour left over
        // from the row this holder showed before.
        if (correct == null) {
            scoreStatusView.background = null
        } else if (showCorrectness) {
            scoreStatusView.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (correct) R.color.booger else R.color.lipstick
                )
            )
        } else {
            // When correctness is hidden, every row with a non-null correct value gets the same
            // slate colour, so right and wrong answers cannot be told apart.
            scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.slate))
        }
    }
}
