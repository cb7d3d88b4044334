/*
 * Renders one version row with a title, an optional description and a check mark for the selected
 * entry; create inflates the row for the RecyclerView.
 */
package com.cyriro.viewholder

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R
import com.cyriro.update.Version

class VersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val textTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val iconChecked: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.iconChecked) }
    val textDescription: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textDescription) }

    fun bind(version: Version, checked: Boolean) {
        // TextUtils.isEmpty treats null and empty alike, so a missing or blank name falls back to
        // the version string.
        val title = if (!TextUtils.isEmpty(version.name)) version.name else version.version

        val description = version.description
        // Visibility is reset in both branches because a recycled holder keeps whatever the
        // previous binding left.
        if (TextUtils.isEmpty(description)) {
            textDescription.visibility = View.GONE
        } else {
            textDescription.visibility = View.VISIBLE
            textDescription.text = description
        }

        textTitle.text = title
        // GONE rather than INVISIBLE, so an unchecked row leaves no space for the icon.
        iconChecked.visibility = if (checked) View.VISIBLE else View.GONE
    }

    companion object {
        fun create(parent: ViewGroup): VersionViewHolder {
            val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_version, parent, false)
            return VersionViewHolder(view)
        }
    }
}
