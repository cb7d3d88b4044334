/*
 * Binds one knowledge area's progress into a list row: its name, a progress line built from two
 * localized format strings, and a rounded percentage whose color also fills a side strip. create
 * inflates the row, and bind fills it.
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
import com.cyriro.model.KnowledgeAreaProgress

class SubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each view is looked up on first access and then cached; NONE skips locking, so these views
     * must be read only on the main thread.
     */
    val textSubject: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textSubject) }
    val textProgress: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textProgress) }
    val textPercent: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }
    val viewColor: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.color) }

    fun bind(subject: KnowledgeAreaProgress) {
        this.textSubject.text = subject.knowledgeArea
        // Total minus correct, for example 40 total and 25 correct gives 15, which fills the
        // remaining format string.
        val incorrectCount = subject.totalQuestions - subject.correctQuestions
        val progress = String.format(
                itemView.context.getString(R.string.subject_progress_detail_progress),
                subject.answeredQuestions,
                subject.correctQuestions)

        val remaining = String.format(itemView.context.getString(R.string.subject_progress_detail_progress_remaining), incorrectCount)
        textProgress.text = "$progress $remaining"
        val ratio = ScoreFormatter.ratio(subject.answeredQuestions, subject.correctQuestions)
        // The ratio is scaled to 100 and rounded, so a ratio of 0.846 shows as 85%.
        textPercent.text = "${Math.round(100 * ratio)}%"

        // scoreColor yields a color resource id, which is resolved against the row's context and
        // shared by the percent text and the strip.
        val color = ContextCompat.getColor(itemView.context, ScoreFormatter.scoreColor(ratio))
        textPercent.setTextColor(color)

        viewColor.setBackgroundColor(color)
    }

    companion object {
        fun create(parent: ViewGroup): SubjectViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_subject, parent, false)
            return SubjectViewHolder(view)
        }
    }
}
