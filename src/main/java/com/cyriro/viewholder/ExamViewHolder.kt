/*
 * Shows one exam row: its date and the share of answers that were correct, limited to one
 * knowledge area. bind draws on ExamStats.countRecords for the correct and incorrect counts and on
 * ScoreFormatter for both the ratio and the text colour. The date comes from
 * DateFormatters.dateFormat.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.DateFormatters
import com.cyriro.account.ExamStats
import com.cyriro.account.ScoreFormatter
import com.cyriro.ceh.R
import com.cyriro.data.store.Exam
import com.cyriro.model.QuestionRecord

class ExamViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val textDate: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDate) }
    val textPercent: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }

    companion object Factory {
        fun create(parent: ViewGroup): ExamViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_exam, parent, false)
            return ExamViewHolder(view)
        }
    }

    fun bind(exam: Exam, knowledgeArea: String, questionRecords: List<QuestionRecord>) {
        // An exam without a date shows "N/A" instead of a formatted date.
        exam.examDate.let {
            if (it == null) {
                textDate.text = "N/A"
            } else {
                textDate.text = DateFormatters.dateFormat.format(it)
            }
        }

        // Only records from this exam in the given knowledgeArea are counted.
        val records = ExamStats.countRecords(exam, questionRecords, knowledgeArea)
        // The total answered (correct plus incorrect) is passed first and the correct count
        // second.
        val examRatio = ScoreFormatter.ratio(records.correctCount + records.incorrectCount, records.correctCount)
        // Math.round rounds half up, so a ratio of 0.666 shows "67%" and 0.7 shows "70%".
        textPercent.text = "${Math.round(100 * examRatio)}%"

        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.scoreColor(examRatio))
        textPercent.setTextColor(color)
    }
}
