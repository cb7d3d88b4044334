/*
 * Puts one header at position 0 and shifts every tutor down by one, so the header shows even with
 * no tutors. Clicks and binding both subtract one from the position to find the tutor.
 */
package com.cyriro.feature.wyzant

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.model.WyzantTutor
import com.cyriro.viewholder.TutorHeaderHolder
import com.cyriro.viewholder.TutorItemHolder

/** The tutor list: a header, then one row per tutor. */
class WyzantTutorAdapter(private val tutors: List<WyzantTutor>, private val onTutorClicked: (WyzantTutor) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One more than the tutors for the header; an empty list still has one row.
     */
    override fun getItemCount() = tutors.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_TUTOR

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEADER) TutorHeaderHolder.create(parent)
        else TutorItemHolder.create(parent).also { holder ->
            holder.itemView.setOnClickListener { onTutorClicked(tutors[holder.adapterPosition - 1]) }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header has nothing to bind; only tutor rows read the list.
        if (holder is TutorItemHolder) holder.bind(tutors[position - 1])
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_TUTOR = 1
    }
}
