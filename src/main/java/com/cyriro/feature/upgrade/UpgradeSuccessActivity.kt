/*
 * Shows the post-purchase screen for the tier that currentPurchase returns. Its wording depends on
 * the isNewPurchase extra that createIntent puts on the intent. initView fills the texts once the
 * layout from createRootView exists. The close icon, the back action and the main button all lead
 * to backToDashboard, which starts the dashboard and finishes this activity.
 */
package com.cyriro.feature.upgrade

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.cyriro.account.SubscriptionManager
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.clearTask
import com.cyriro.feature.dashboard.DashboardActivity
import kotlinx.android.synthetic.main.activity_upgrade_success.*

class UpgradeSuccessActivity : BaseActivity() {
    companion object Launcher {
        private const val EXTRA_IS_NEW_PURCHASE = "isNewPurchase"

        fun createIntent(context: Context, isNewPurchase: Boolean): Intent {
            return Intent(context, UpgradeSuccessActivity::class.java)
                    .putExtra(EXTRA_IS_NEW_PURCHASE, isNewPurchase)
        }
    }

    private val isNewPurchase by lazy(LazyThreadSafetyMode.NONE) {
        // Read lazily because intent is not yet set at construction; this throws if the activity
        // is started without the extras that createIntent adds.
        intent.extras!![EXTRA_IS_NEW_PURCHASE] as Boolean
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_upgrade_success, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setNavigationIcon(R.drawable.ic_close_slate_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val purchasedPath = PremiumPath.fromTier(SubscriptionManager.PremiumManager.currentPurchase())
        if (isNewPurchase) {
            val sb = SpannableStringBuilder()
            sb.append("Thanks for upgrading to ")
            val span = ForegroundColorSpan(ContextCompat.getColor(this, R.color.booger))
            // Records where the tier name begins, so only the name is coloured: "Thanks for
            // upgrading to " is 24 characters, so the span starts at 24. INCLUSIVE_EXCLUSIVE keeps
            // the text appended after the name uncoloured.
            val start = sb.length
            sb.append(purchasedPath.name)
            sb.setSpan(span, start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            sb.append(".\nTime to study!")
            textDescription.text = SpannedString(sb)
        } else {
            textDescription.text = "Thanks for restoring your purchase"
        }
        buttonCreateAccountOrGoToDashboard.setText(R.string.go_to_dashboard)
        textStatus.text = "${purchasedPath.name} Unlocked"
        // Only a restore changes the title; a new purchase keeps the layout's default title.
        if (!isNewPurchase) {
            textTitle.text = "Purchase Restored"
        }
        buttonCreateAccountOrGoToDashboard.setOnClickListener { backToDashboard() }
    }

    override fun onBackPressed() {
        backToDashboard()
    }

    private fun backToDashboard() {
        val intent = DashboardActivity.createIntent(this)
        intent.clearTask()
        startActivity(intent)
        finish()
    }
}
