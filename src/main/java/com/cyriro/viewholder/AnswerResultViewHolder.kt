/*
 * Shows one answer choice on a results screen, optionally marked as right or wrong. create
 * inflates the row layout, and bindAnswer fills in the text and then sets the icon and colour
 * strip from the score flags.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R

class AnswerResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): AnswerResultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_answer_result, parent, false)
            return AnswerResultViewHolder(view)
        }
    }

    /**
     * Each view is looked up once on first access and without locking, so these are meant for the
     * main thread.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.text) }
    val iconAnswer by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconAnswer) }
    val scoreStatusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }

    fun bindAnswer(answer: String, isCorrect: Boolean, showScore: Boolean) {
        textView.text = HtmlFormatter.toSpanned(answer).toString().trim { it <= ' ' }

        // Both markers are hidden first because recycled holders keep the state of their last
        // bind.
        iconAnswer.visibility = View.GONE
        scoreStatusView.visibility = View.GONE

        if (showScore) {
            iconAnswer.visibility = View.VISIBLE
            scoreStatusView.visibility = View.VISIBLE

            // A correct answer gets the check icon and booger colour; anything else gets the cross
            // and lipstick colour.
            if (isCorrect) {
                iconAnswer.setImageResource(R.drawable.ic_check_correct_booger)
                scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.booger))
            } else {
                iconAnswer.setImageResource(R.drawable.ic_x_incorrect_lipstick)
                scoreStatusView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.lipstick))
            }
        }
    }
}
