/*
 * Inflates the item_perk row and fills it from a Perk. create builds the holder, and bind sets the
 * text. bind also picks a check or dot icon from included, and shows the disclaimer button only
 * when a disclaimer exists.
 */
package com.cyriro.feature.upgrade

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R

class PerkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    companion object Creator {
        fun create(parent: ViewGroup): PerkViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_perk, parent, false)
            return PerkViewHolder(view)
        }
    }

    /**
     * Looked up once on first access, without locking.
     */
    val textView by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<TextView>(R.id.text)
    }
    val icon by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<ImageView>(R.id.icon)
    }
    val buttonDisclaimer by lazy(LazyThreadSafetyMode.NONE) {
        itemView.findViewById<View>(R.id.buttonDisclaimer)
    }

    fun bind(perk: Perk) {
        textView.text = perk.message
        icon.setImageResource(if (perk.included) R.drawable.ic_check_blue_24dp else R.drawable.dot_blue_grey)
        // INVISIBLE, not GONE, so the button keeps its space and the rows line up.
        buttonDisclaimer.visibility = if (perk.disclaimer == null) View.INVISIBLE else View.VISIBLE
    }
}
