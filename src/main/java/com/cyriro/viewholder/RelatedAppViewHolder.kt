/*
 * Shows one related app as a list row, with its icon and its name. The factory inflates the row.
 * Then bind loads the icon through Glide and sets the name text.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyriro.ceh.R
import com.cyriro.shared.BrandConfig

class RelatedAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object Factory {
        fun create(parent: ViewGroup): RelatedAppViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_related_app, parent, false)
            return RelatedAppViewHolder(v)
        }
    }

    val icon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.icon) }
    val textName: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textName) }

    fun bind(relatedApp: BrandConfig.RelatedApp) {
        // Glide ties the request to the row view's lifecycle. Loading into the same ImageView
        // again after the holder is recycled replaces the earlier request for that view.
        Glide.with(itemView)
                .load(relatedApp.icon)
                .into(icon)
        textName.text = relatedApp.name
    }
}
