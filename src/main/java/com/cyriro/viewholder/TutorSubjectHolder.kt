/*
 * Shows one subject of a tutor as a title above its description. create inflates the subject row,
 * and bind copies the subject's name and description into the two text views.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R
import com.cyriro.model.WyzantTutorSubject
import kotlin.LazyThreadSafetyMode.NONE

class TutorSubjectHolder(v: View) : RecyclerView.ViewHolder(v) {
    val titleTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val descriptionTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textDescription) }

    fun bind(subject: WyzantTutorSubject) {
        titleTextView.text = subject.name
        descriptionTextView.text = subject.description
    }

    companion object {
        fun create(parent: ViewGroup): TutorSubjectHolder {
            // The row is inflated unattached, because RecyclerView adds it to the parent later.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wyzant_tutor_detail_subject, parent, false)
            return TutorSubjectHolder(v)
        }
    }
}
