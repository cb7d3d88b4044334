/*
 * Holds the title and percent views of one dashboard row without binding any data to them.
 */
package com.cyriro.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyriro.ceh.R

/**
 * The private constructor makes create the only way to build a holder, so the row layout always
 * comes from item_dashboard.
 */
class DashboardItemViewHolder private constructor(view: View) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(parent: ViewGroup): DashboardItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard, parent, false)
            return DashboardItemViewHolder(view)
        }
    }

    val textTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textTitle) }
    val textExamPercent by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.textPercent) }
}
