/*
 * Lays out a tutor's detail screen in a RecyclerView. Position 0 is the header, the last position
 * is the contact footer, and every position in between is one of the tutor's subjects.
 * getItemViewType maps a position to a view type. onCreateViewHolder builds the matching holder
 * and wires the footer's two callbacks once per holder. onBindViewHolder picks the data by the
 * holder's class.
 */
package com.cyriro.feature.wyzant

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.model.WyzantTutor
import com.cyriro.viewholder.TutorDetailHeaderHolder
import com.cyriro.viewholder.TutorFooterViewHolder
import com.cyriro.viewholder.TutorSubjectHolder

/** A tutor's detail: the header, one row per subject, then the contact footer. */
class WyzantTutorDetailAdapter(
    private val tutor: WyzantTutor,
    private val onContact: () -> Unit,
    private val onViewProfile: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null subject list becomes empty, so the screen still shows the header and footer.
     */
    private val subjects = tutor.subjects.orEmpty()

    /**
     * Two extra rows hold the header and footer, so 3 subjects give 5 items.
     */
    override fun getItemCount() = subjects.size + 2

    override fun getItemViewType(position: Int) = when (position) {
        0 -> TYPE_HEADER
        itemCount - 1 -> TYPE_FOOTER
        else -> TYPE_SUBJECT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_HEADER -> TutorDetailHeaderHolder.create(parent)
        TYPE_FOOTER -> TutorFooterViewHolder.create(parent).also {
            it.buttonContact.setOnClickListener { onContact() }
            it.textViewProfile.setOnClickListener { onViewProfile() }
        }
        else -> TutorSubjectHolder.create(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 1 binds subjects[0], because the offset of one skips the header row.
        when (holder) {
            is TutorDetailHeaderHolder -> holder.bind(tutor)
            is TutorSubjectHolder -> holder.bind(subjects[position - 1])
            is TutorFooterViewHolder -> holder.bind(tutor)
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SUBJECT = 1
        private const val TYPE_FOOTER = 2
    }
}
