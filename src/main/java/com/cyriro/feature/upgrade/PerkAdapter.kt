/*
 * Feeds Perk items into PerkViewHolder rows. The holder's bind fills each row, while the creator
 * set in init builds it. On the Free path, each created row gets a shrunken icon. Each row's
 * disclaimer button shows a dialog for the perk now at that row and logs an analytics event with
 * the given mode.
 */
package com.cyriro.feature.upgrade

import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.adapterlayout.AdapterLayout
import com.commit451.aloy.AloyAdapter
import com.cyriro.analytics.AnalyticsTracker

class PerkAdapter(
        private val paymentPath: PremiumPath,
        mode: UpgradeMode
) : AloyAdapter<Perk, PerkViewHolder>(binder = { holder, _, item ->
    holder.bind(item)
}) {

    init {
        creator = { parent, _ ->
            val viewHolder = PerkViewHolder.create(parent)
            // The free path shows a small dot instead of the full-size icon
            if (paymentPath == PremiumPath.Free) {
                val icon = viewHolder.icon
                val params = icon.layoutParams
                // Converts 8 dp to pixels for both width and height; at density 2.0 this gives 16
                // px.
                val dot = (8f * parent.context.resources.displayMetrics.density).toInt()
                params.width = dot
                params.height = dot
                icon.layoutParams = params
            }
            viewHolder.buttonDisclaimer.setOnClickListener {
                // The position is read at click time, not at creation, because the holder is
                // reused for other items.
                val perk = items[AdapterLayout.getAdapterPosition(viewHolder)]
                val builder = MaterialDialog.Builder(viewHolder.itemView.context)
                builder.title(perk.disclaimer.toString())
                builder.content(perk.url.toString())
                builder.show()
                AnalyticsTracker.trackPassGuaranteeViewed(mode)
            }
            viewHolder
        }
    }
}
