package com.cyriro.feature.upgrade

import com.afollestad.materialdialogs.MaterialDialog
import com.cyriro.analytics.AnalyticsTracker

class PerkAdapter(
        private val paymentPath: PremiumPath,
        mode: UpgradeMode
) : com.commit451.aloy.a<Perk, PerkViewHolder>(binder = { holder, _, item ->
    holder.bind(item)
}) {

    init {
        a { parent, _ ->
            val viewHolder = PerkViewHolder.create(parent)
            // The free path shows a small dot instead of the full-size icon
            if (paymentPath == PremiumPath.Free) {
                val icon = viewHolder.icon
                val params = icon.layoutParams
                val dot = (8f * parent.context.resources.displayMetrics.density).toInt()
                params.width = dot
                params.height = dot
                icon.layoutParams = params
            }
            viewHolder.buttonDisclaimer.setOnClickListener {
                val perk = a()[com.commit451.adapterlayout.a.a(viewHolder)]
                val builder = MaterialDialog.Builder(viewHolder.itemView.context)
                builder.d(perk.disclaimer.toString())
                builder.a(perk.url.toString())
                builder.c()
                AnalyticsTracker.trackPassGuaranteeViewed(mode)
            }
            viewHolder
        }
    }
}
