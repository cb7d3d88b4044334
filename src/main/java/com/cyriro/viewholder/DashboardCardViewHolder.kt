/*
 * Displays a dashboard card with a title, body text and action label taken from a
 * DashboardActivity.DashboardCard.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R
import com.cyriro.feature.dashboard.DashboardActivity

class DashboardCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): DashboardCardViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
            return DashboardCardViewHolder(view)
        }
    }

    val textCardTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardTitle) }
    val textCardText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textCardText) }
    val buttonCardAction by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.buttonCardAction) }
    /**
     * Neither button gets a click listener in this class, so whoever creates the holder must
     * attach them.
     */
    val buttonCloseCard by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.buttonCloseCard) }

    /**
     * Only the three texts are set; the close button is left as the layout defines it.
     */
    fun bindCard(dashboardCard: DashboardActivity.DashboardCard) {
        textCardTitle.text = dashboardCard.title
        textCardText.text = dashboardCard.text
        buttonCardAction.text = dashboardCard.actionText
    }
}
