/*
 * The entry screen that offers sign-up or login. Each button starts AuthActivity with a mode
 * string and then tracks its analytics event. This activity does not finish, so it stays beneath
 * the auth screen. requiresAuth is overridden to return false for this screen.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.feature.login.AuthActivity
import kotlinx.android.synthetic.main.activity_onboarding_splash.*

class OnboardingSplashActivity : BaseActivity() {

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, OnboardingSplashActivity::class.java)
        }
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_splash, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        buttonGetStarted.setOnClickListener {
            // The mode strings "sign up" and "login" are passed to AuthActivity.createIntent
            // exactly as written.
            val intent = AuthActivity.createIntent(this, "sign up")
            startActivity(intent)
            AnalyticsTracker.trackGetStarted()
        }

        rootAlreadyHaveAccount.setOnClickListener {
            val intent = AuthActivity.createIntent(this, "login")
            startActivity(intent)
            AnalyticsTracker.trackLogIn()
        }
    }

    override fun requiresAuth(): Boolean {
        return false
    }
}
