/*
 * Fills the footer row below a tutor's details with a contact button labeled with the tutor's name
 * and a profile link shown only when a profile URL exists.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.model.WyzantTutor

class TutorFooterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val buttonContact: Button by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<Button>(R.id.buttonContact) }
    val textViewProfile: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textViewProfile) }

    fun bind(tutor: WyzantTutor?) {
        // A null tutor gives an empty name and so the label "Contact " with a trailing space,
        // while a tutor whose name is null gives plain "Contact".
        val name = if (tutor != null) tutor.name else ""
        val text = name?.let { "Contact $name" } ?: "Contact"
        buttonContact.text = text

        textViewProfile.text = App.instance.baseContext.getString(R.string.view_full_profile_on_wyzant)
        // Visibility is set both ways because recycled rows keep their last state; the link is
        // hidden for a null tutor or a null URL.
        textViewProfile.visibility = if (tutor?.profileUrl == null) View.GONE else View.VISIBLE
    }

    companion object {
        fun create(parent: ViewGroup): TutorFooterViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_wyzant_tutor_detail_footer, parent, false)
            return TutorFooterViewHolder(view)
        }
    }
}
