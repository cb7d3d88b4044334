/*
 * Shows one tutor's full profile at the top of a detail list. create inflates the header layout,
 * each lazy field finds its child view on first use, and bind fills the views from a WyzantTutor.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.model.WyzantTutor
import com.cyriro.view.ProfileView
import com.cyriro.view.WyzantLargeStarLayout
import kotlin.LazyThreadSafetyMode.NONE

class TutorDetailHeaderHolder(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * NONE mode skips locking, so each lookup runs once and the field is meant to be read from a
     * single thread.
     */
    val profileView: ProfileView by lazy(NONE) { itemView.findViewById<ProfileView>(R.id.profileView) }
    val nameTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textName) }
    val titleTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val locationTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textLocation) }
    val hourlyRateTextView: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textHourly) }
    val starLayout: WyzantLargeStarLayout by lazy(NONE) { itemView.findViewById<WyzantLargeStarLayout>(R.id.starLayout) }
    val textNoRatings: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textNoRatings) }
    val textSubjects: TextView by lazy(NONE) { itemView.findViewById<TextView>(R.id.textSubjects) }

    fun bind(tutor: WyzantTutor) {
        profileView.loadImage(tutor.imageUrl)
        nameTextView.text = tutor.name
        starLayout.bind(tutor)
        // A rating of zero or below hides the star row and shows the no-ratings text in its place.
        if(tutor.getRating() <= 0) {
            starLayout.visibility = View.GONE
            textNoRatings.visibility = View.VISIBLE
        }
        titleTextView.text = tutor.title
        locationTextView.text = tutor.location
        locationTextView.setTextColor(ContextCompat.getColor(App.instance.applicationContext, R.color.primary))
        // The literal dollar sign comes before the template, so a fee of 40 shows as $40.
        hourlyRateTextView.text = "$${tutor.feePerHour}"
        // The subjects label is hidden only when the list exists and is empty. A null list makes
        // the comparison false, so the label stays visible.
        textSubjects.visibility = if(tutor.subjects?.isEmpty() == true) View.GONE else View.VISIBLE
    }

    companion object {
        fun create(parent: ViewGroup): TutorDetailHeaderHolder {
            // attachToRoot is false because RecyclerView adds the view itself, while the parent
            // still supplies the layout params.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wyzant_tutor_detail_header, parent, false)
            return TutorDetailHeaderHolder(v)
        }
    }
}
