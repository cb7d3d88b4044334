/*
 * Shows one answered question in an exam-metrics list: the question's HTML rendered as styled
 * text, a Correct or Incorrect label, and a coloured status bar. Factory.create inflates the row
 * layout, and the adapter then calls bind for each record. The label and the bar colour both come
 * from the same answerRecord.isCorrectAnswer flag, so they always agree.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.HtmlFormatter
import com.cyriro.ceh.R
import com.cyriro.model.QuestionRecord

class ExamMetricsQuestionViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Each view is looked up once, on first access, and then reused. NONE mode adds no locking, so
     * these properties must only be read from one thread.
     */
    val scoreStatusView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }
    val titleTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.titleTextView) }
    val examPercentTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.examPercentTextView) }

    companion object Factory {
        fun create(parent: ViewGroup): ExamMetricsQuestionViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_exam_metrics_question, parent, false)
            return ExamMetricsQuestionViewHolder(view)
        }
    }

    fun bind(questionRecord: QuestionRecord) {
        titleTextView.text = HtmlFormatter.toSpanned(questionRecord.question.question)
        // Although its id names a percentage, this field only shows one of two fixed words, never
        // a number.
        examPercentTextView.text = if (questionRecord.answerRecord.isCorrectAnswer) "Correct" else "Incorrect"

        // One colour resource marks a correct answer and another an incorrect one.
        val color = if (questionRecord.answerRecord.isCorrectAnswer) {
            ContextCompat.getColor(itemView.context, R.color.booger)
        } else {
            ContextCompat.getColor(itemView.context, R.color.lipstick)
        }
        scoreStatusView.setBackgroundColor(color)
    }
}
