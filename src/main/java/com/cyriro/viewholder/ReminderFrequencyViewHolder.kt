/*
 * Shows one reminder-frequency choice in a selectable list. The label text comes from
 * ReminderFrequency for the given index, and a check icon marks the selected choice. The adapter
 * decides which index is selected and passes it in through bind.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyriro.ceh.R
import com.cyriro.data.store.ReminderFrequency

class ReminderFrequencyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object Factory {

        fun create(parent: ViewGroup): ReminderFrequencyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_frequency, parent, false)
            return ReminderFrequencyViewHolder(v)
        }
    }

    val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textView) }
    val iconCheck: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconCheck) }

    fun bind(frequencyIndex: Int, selected: Boolean) {
        // The text for each index is found by ReminderFrequency.getFrequencyLabel using the row's
        // context, so it follows that context's resources.
        textView.text = ReminderFrequency.getFrequencyLabel(itemView.context, frequencyIndex)
        // INVISIBLE keeps the icon's space in the layout, so the label stays in the same place
        // whether the row is selected or not.
        iconCheck.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }
}
