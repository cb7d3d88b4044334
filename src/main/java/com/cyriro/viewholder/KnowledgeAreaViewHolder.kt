/*
 * Shows one knowledge area's result as a title, a percentage, an "x of y Correct" line and a
 * coloured status bar. In every calculation, score is treated as the correct count and score plus
 * count as the total. One colour from ScoreFormatter is applied to both the percentage text and
 * the bar.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.account.ScoreFormatter
import com.cyriro.ceh.R
import com.cyriro.model.KnowledgeArea

class KnowledgeAreaViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val textCorrect: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCorrect) }
    val textPercent: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }
    val scoreStatusView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.scoreStatusView) }

    companion object Factory {
        fun create(parent: ViewGroup): KnowledgeAreaViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_exam_metrics_knowledge_area, parent, false)
            return KnowledgeAreaViewHolder(view)
        }
    }

    fun bind(knowledgeArea: KnowledgeArea) {
        textTitle.text = knowledgeArea.name
        // The float division avoids integer truncation. For score 3 and count 1 this gives 3/4 =
        // 0.75, which rounds to 75. If score and count are both zero, the result is NaN and
        // Math.round returns 0.
        val percent = Math.round(knowledgeArea.score.toFloat() / (knowledgeArea.score + knowledgeArea.count) * 100)
        textPercent.text = "$percent%"

        // The percent is worked out locally, but the colour comes from ScoreFormatter.ratio, which
        // is given the total first and then the correct count.
        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.scoreColor(ScoreFormatter.ratio(knowledgeArea.score + knowledgeArea.count, knowledgeArea.score)))

        textPercent.setTextColor(color)
        scoreStatusView.setBackgroundColor(color)

        // For score 3 and count 1 this reads "3 of 4 Correct".
        textCorrect.text = "${knowledgeArea.score} of ${knowledgeArea.score + knowledgeArea.count} Correct"
    }
}
