/*
 * Shows exam tips with buttons for the help centre and a new message, both opened through
 * IntercomManager. It logs one view in analytics and otherwise only wires the toolbar and the two
 * buttons.
 */
package com.cyriro.feature.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.account.IntercomManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import kotlinx.android.synthetic.main.activity_helpful_info.*

/** Helpful information for the exam (the "help" deep link, and after a failed exam): tips and the help centre. */
class HelpfulInfoActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, HelpfulInfoActivity::class.java)
        }
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_helpful_info, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Only on first creation, so a restore after rotation isn't counted as another view.
        if (savedInstanceState == null) {
            AnalyticsTracker.trackHelpfulInfoViewed()
        }
        toolbar.setTitle(R.string.helpful_info_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow acts like the system back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Help centre shows articles; the contact button opens a message to write.
        buttonHelpCenter.setOnClickListener { IntercomManager.showHelpCenter() }
        buttonContact.setOnClickListener { IntercomManager.showMessageComposer() }
    }
}
