/*
 * Shows one past question-of-the-day entry as a RecyclerView row. The factory inflates the row
 * layout, and bind fills in the question text, the date and a colour strip that marks whether the
 * stored answer was correct. The child views are looked up the first time they are read and then
 * cached, with no locking, so they should only be used from the UI thread.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cyriro.account.DateUtil
import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R
import com.cyriro.model.QuestionRecord

/**
 * The private constructor leaves Factory.create as the only way to build this holder.
 */
class QuestionOfTheDayViewHolder private constructor(itemView: View)
    : RecyclerView.ViewHolder(itemView) {

    companion object Factory {
        fun create(parent: ViewGroup): QuestionOfTheDayViewHolder {
            // Passing the parent with attachToRoot false lets the layout params resolve while
            // leaving the RecyclerView to attach the row itself.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_question_of_the_day, parent, false)
            return QuestionOfTheDayViewHolder(v)
        }
    }

    val textQuestion: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textQuestion) }
    val textDate: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDate) }
    val viewColor: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.color) }

    fun bind(questionRecord: QuestionRecord) {
        textQuestion.text = HtmlFormatter.toSpanned(questionRecord.question.question)
        textDate.text = formatDate(questionRecord)
        // The strip uses booger when isCorrectAnswer is true and lipstick otherwise, so every
        // bound row gets one of the two colours.
        val color = if (questionRecord.answerRecord.isCorrectAnswer) {
            ContextCompat.getColor(itemView.context, R.color.booger)
        } else {
            ContextCompat.getColor(itemView.context, R.color.lipstick)
        }
        viewColor.setBackgroundColor(color)
    }

    private fun formatDate(questionRecord: QuestionRecord?): String {
        // If the record, its metric or qotdDate is null, this returns an empty string, so a
        // recycled row never keeps an older row's date.
        return questionRecord?.metric?.qotdDate?.let { DateUtil.DATE_FORMAT_SIMPLE.format(it) } ?: ""
    }
}
