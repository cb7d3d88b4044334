/*
 * Shows one tutor as a compact row in a list. create inflates the row layout, the lazy fields find
 * their child views on first use, and bind fills the photo, name, stars, title and location from a
 * WyzantTutor.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R
import com.cyriro.model.WyzantTutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantStarLayout
import kotlin.LazyThreadSafetyMode.NONE

class TutorItemHolder(v: View) : RecyclerView.ViewHolder(v) {
    val profileView: ProfileView by lazy(NONE) { itemView.findViewById<ProfileView>(R.id.profileView) }
    val nameTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textName) }
    val starLayout: WyzantStarLayout by lazy(NONE) { itemView.findViewById<WyzantStarLayout>(R.id.starLayout) }
    val textNoRatings: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textNoRatings) }
    val titleTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val locationTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textLocation) }

    fun bind(tutor: WyzantTutor) {
        profileView.loadImage(tutor.imageUrl)
        nameTextView.text = tutor.name
        starLayout.bind(tutor)
        // Both branches set the visibility, so a recycled holder clears any no-ratings text left
        // over from its previous tutor.
        if(tutor.getRating() <= 0) {
            textNoRatings.visibility = View.VISIBLE
        } else {
            textNoRatings.visibility = View.GONE
        }
        titleTextView.text = tutor.title
        locationTextView.text = tutor.location
    }

    companion object {
        fun create(parent: ViewGroup): TutorItemHolder {
            // Passing false lets RecyclerView attach the row itself, while the parent still sizes
            // it.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wyzant_tutor, parent, false)
            return TutorItemHolder(v)
        }
    }
}
