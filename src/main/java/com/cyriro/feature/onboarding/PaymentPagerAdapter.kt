/*
 * Pages one UpgradeFragment per premium path and also acts as the CardAdapter that supplies card
 * views and a base elevation. getItem keeps created fragments in a list and reuses the one whose
 * path matches, which lets getCardViewAt find a position's card by its path. The list only grows:
 * fragments are added on their first request and never removed here.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cyriro.account.CardAdapter
import com.cyriro.feature.upgrade.PremiumPath
import com.cyriro.feature.upgrade.UpgradeFragment
import com.cyriro.feature.upgrade.UpgradeMode

class PaymentPagerAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val paymentPaths: List<PremiumPath>,
    private val mode: UpgradeMode
) : FragmentStatePagerAdapter(fm), CardAdapter {

    private val fragments = mutableListOf<UpgradeFragment>()

    /**
     * Two density-independent pixels are converted to whole pixels. At density 2.75 this gives
     * 5.5, truncated to 5 and returned as 5.0.
     */
    override fun getBaseElevation() = (2 * context.resources.displayMetrics.density).toInt().toFloat()

    fun indexOfPath(path: PremiumPath): Int {
        // Returns -1 when the path is not in the list.
        return paymentPaths.indexOf(path)
    }

    override fun getCardViewAt(position: Int): CardView? {
        // Returns null unless a cached fragment for that position's path has a created view.
        return fragments.firstOrNull { it.premiumPath == paymentPaths.getOrNull(position) && it.view != null }?.root
    }

    fun getPath(position: Int): PremiumPath {
        return paymentPaths[position]
    }

    override fun getCount() = paymentPaths.size

    override fun getItem(position: Int): Fragment {
        val path = paymentPaths[position]
        return fragments.firstOrNull { it.premiumPath == path }
            ?: UpgradeFragment.newInstance(path, mode).also {
                fragments.add(it)
            }
    }
}
