/*
 * Shows what premium adds, with one button leading to the upgrade screen. It closes itself after
 * launching the upgrade, and every finish fades out instead of using the default transition.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import kotlinx.android.synthetic.main.activity_unlock_more.*

/** Opened from the dashboard's "unlock more" row: what premium unlocks, and the way to upgrade. */
class UnlockMoreActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, UnlockMoreActivity::class.java)
        }
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_unlock_more, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.dashboard_unlock_more)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        buttonUpgrade.setOnClickListener {
            // The upgrade intent is built from this activity and profile; finishing here keeps
            // back from returning to this page.
            startActivity(PremiumManager.createUpgradeIntent(this, profile))
            finish()
        }
    }

    // Runs on each finish call, so the fade applies to the upgrade button's exit too.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
