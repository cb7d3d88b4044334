/*
 * Sends app usage events to two sinks: Google Analytics event hits, built and sent by the private
 * sendEvent, and Intercom events through IntercomManager.logEvent. Each public method turns its
 * arguments, mostly enum values, into fixed category, action and label strings, and a few methods
 * report to both sinks. The Analytics tracker lives in a nullable field that only initialize sets.
 * Analytics hits from calls made before initialize are built and then dropped, while Intercom
 * events go out regardless. Every Analytics hit also carries custom dimension 1, which is read
 * from SubscriptionManager when the hit is sent.
 */
package com.cyriro.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.analytics.HitBuilders
import com.cyriro.account.IntercomManager
import com.cyriro.account.SubscriptionManager
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.feature.onboarding.StudyTime
import com.cyriro.feature.upgrade.PremiumPath
import com.cyriro.feature.upgrade.UpgradeMode
import java.util.Date

object AnalyticsTracker {

    /**
     * Null until initialize runs, and sendEvent skips sending while it is null. A second
     * initialize call replaces it with a fresh tracker.
     */
    private var tracker: Tracker? = null

    fun initialize(context: Context, userId: String?) {
        val newTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker)
        if (userId != null) {
            // &uid is the Analytics user ID field. Because each call builds a new tracker, passing
            // null leaves no user ID even if an earlier call set one.
            newTracker.set("&uid", userId)
        }
        newTracker.enableAdvertisingIdCollection(true)
        // Assigned after the settings above, so the stored tracker already has them.
        tracker = newTracker
    }

    fun trackPurchase(premiumStatus: Tier) {
        // Any tier other than CLASSIC, such as ULTIMATE or SUBSCRIPTION, is reported as an
        // Ultimate purchase. The event goes only to Intercom.
        val eventName = when (premiumStatus) {
            Tier.CLASSIC -> "Purchased Classic"
            else -> "Purchased Ultimate"
        }
        IntercomManager.logEvent(eventName)
    }

    fun trackCrossSell(bundleIdentifier: String) {
        sendEvent("Exit Survey", "Cross-Sell", label = bundleIdentifier)
    }

    fun trackAccountCreated(email: String?, isFacebook: Boolean, isTwitter: Boolean) {
        // Intercom only. Date is the moment of the call, and a null email is passed through as a
        // null map value.
        IntercomManager.logEvent("Created Account", metaData = mapOf(
                "Date" to Date(),
                "Email" to email,
                "Is Facebook" to isFacebook,
                "Is Twitter" to isTwitter
        ))
    }

    fun trackEmailSignUpScreen(fromSettings: Boolean) {
        sendEvent("Sign Up Screen", "Email", label = if (fromSettings) "Settings" else "Onboarding")
    }

    /**
     * Shared category for trackEmailLoginScreen, trackFacebookLogin and trackTwitterLogin, so the
     * same action is split by where login started.
     */
    private fun screenName(isOnboarding: Boolean): String {
        return if (isOnboarding) "Onboarding Flow" else "Login Screen"
    }

    fun trackAccountStatus(premiumPath: PremiumPath) {
        // Any PremiumPath besides Free and Classic is labelled Ultimate.
        val path = when (premiumPath) {
            PremiumPath.Free -> "Free"
            PremiumPath.Classic -> "Classic"
            else -> "Ultimate"
        }
        sendEvent("Settings", "Account Status", label = path)
    }

    fun trackUpgradeScreenSeen(viewedFree: Boolean, viewedClassic: Boolean, viewedUltimate: Boolean) {
        // Intercom only, with each flag passed through unchanged as metadata.
        IntercomManager.logEvent("Upgrade Screen Seen", metaData = mapOf(
                "Viewed free" to viewedFree,
                "Viewed classic" to viewedClassic,
                "Viewed ultimate" to viewedUltimate
        ))
    }

    fun trackAnonymousOnboarding() {
        sendEvent("Onboarding Flow", "Anonymous")
    }

    fun trackContinueWithFree(upgradeMode: UpgradeMode) {
        when (upgradeMode) {
            // The category comes from upgradeModeLabel and only the label differs by mode. For
            // example, UPGRADE sends ("IAP", "Continue With Free", "Free").
            UpgradeMode.ONBOARDING -> sendEvent(upgradeModeLabel(upgradeMode), "Continue With Free", label = "Choose Your Path")
            UpgradeMode.UPGRADE -> sendEvent(upgradeModeLabel(upgradeMode), "Continue With Free", label = "Free")
        }
    }

    /**
     * Public mapping from mode to Analytics category. The literal categories in
     * trackPassGuaranteeViewed and trackUpgradeStatus repeat these strings, so a change here must
     * be mirrored there.
     */
    fun upgradeModeLabel(upgradeMode: UpgradeMode): String {
        return when (upgradeMode) {
            UpgradeMode.ONBOARDING -> "Onboarding Flow"
            UpgradeMode.UPGRADE -> "IAP"
        }
    }

    fun trackContinueWithFreeCurrentPlan() {
        sendEvent("Onboarding Flow", "Continue With Free", label = "Current Plan")
    }

    fun trackEmailLoginScreen(isOnboarding: Boolean) {
        sendEvent(screenName(isOnboarding), "Email")
    }

    fun trackDashboardViewed() {
        IntercomManager.logEvent("Viewed Dashboard")
    }

    fun trackPassGuaranteeViewed(upgradeMode: UpgradeMode) {
        when (upgradeMode) {
            UpgradeMode.ONBOARDING -> sendEvent("Onboarding Flow", "View Pass Guarantee", label = "Onboarding")
            UpgradeMode.UPGRADE -> sendEvent("IAP", "View Pass Guarantee", label = "Upgrade Screen")
        }
    }

    fun trackFacebookLogin(isOnboarding: Boolean) {
        sendEvent(screenName(isOnboarding), "Facebook")
    }

    fun trackContactFailed() {
        sendEvent("Exit Survey", "Contact", label = "Failed")
    }

    fun trackTwitterLogin(isOnboarding: Boolean) {
        sendEvent(screenName(isOnboarding), "Twitter")
    }

    fun trackExamHistoryViewed() {
        IntercomManager.logEvent("Viewed Exam History")
    }

    fun trackExamSubmitted() {
        sendEvent("exam", "submission", label = "practice")
    }

    fun trackExamReadinessViewed() {
        IntercomManager.logEvent("Viewed Exam Readiness")
    }

    fun trackExplorePremium() {
        sendEvent("Onboarding Flow", "Explore Premium")
    }

    fun trackExitSurveyFailed() {
        sendEvent("Exit Survey", "Failed", label = "Failed")
    }

    fun trackFeedbackPassed() {
        sendEvent("Exit Survey", "Feedback", label = "Passed")
    }

    fun trackFirstNameEntered() {
        sendEvent("Onboarding Flow", "First Name")
    }

    fun trackForgotPassword() {
        sendEvent("Login Screen", "Forgot Password")
    }

    fun trackGetStarted() {
        sendEvent("Onboarding Flow", "Get Started")
    }

    fun trackHelpfulInfoFailed() {
        sendEvent("Exit Survey", "Helpful Info", label = "Failed")
    }

    fun trackHelpfulInfoViewed() {
        IntercomManager.logEvent("Viewed Helpful Info")
    }

    fun trackNotSure() {
        sendEvent("Exit Survey", "Not Sure", label = "practice")
    }

    fun trackNotificationsEnabled() {
        sendEvent("Onboarding Flow", "Notifications", label = "Enabled")
    }

    fun trackLogIn() {
        sendEvent("Onboarding Flow", "Log In")
    }

    fun trackExitSurveyPassed() {
        sendEvent("Exit Survey", "Passed", label = "Passed")
    }

    fun trackQotdAttempted() {
        // Reported to both sinks: an Analytics hit and an Intercom event.
        sendEvent("question", "attempt", label = "qotd")
        IntercomManager.logEvent("Attempted QOTD")
    }

    fun trackQotdHistoryViewed() {
        IntercomManager.logEvent("Viewed QOTD History")
    }

    fun trackExamDateSet() {
        IntercomManager.logEvent("Set Exam Date")
    }

    fun trackDowngradeFlow() {
        sendEvent("IAP", "Upgrade", label = "Downgrade Flow")
    }

    fun trackSkipChoosePath() {
        sendEvent("Onboarding Flow", "Skip Screen", label = "Choose Your Path")
    }

    fun trackSkipCurrentPlan() {
        sendEvent("Onboarding Flow", "Skip Screen", label = "Current Plan")
    }

    fun trackSkipFirstName() {
        sendEvent("Onboarding Flow", "Skip Screen", label = "First Name")
    }

    fun trackSkipNotifications() {
        sendEvent("Onboarding Flow", "Notifications", label = "Skip")
    }

    fun trackSkipStudyPreference() {
        sendEvent("Onboarding Flow", "Skip Screen", label = "Study Preference")
    }

    fun trackStudyPreference(studyTime: StudyTime) {
        // Any StudyTime besides Morning and Afternoon falls into Evening.
        val study: String = when (studyTime) {
            StudyTime.Morning -> "Morning"
            StudyTime.Afternoon -> "Afternoon"
            else -> "Evening"
        }
        sendEvent("Onboarding Flow", "Set Study Preference", label = study)
    }

    fun trackTutorFormSubmitted() {
        IntercomManager.logEvent("Submitted Tutor Form")
    }

    fun trackTutorListViewed() {
        IntercomManager.logEvent("Viewed Tutor List")
    }

    fun trackUpgradeBridge() {
        sendEvent("IAP", "Upgrade", label = "Bridge")
    }

    fun trackUpgradeStatus(upgradeMode: UpgradeMode, status: Tier) {
        // The label depends on the tier and the category on the mode. For example, UPGRADE with
        // CLASSIC sends ("IAP", "Upgrade", "Classic"), and any non-CLASSIC tier reads Ultimate.
        val versionStatus = when (status) {
            Tier.CLASSIC -> "Classic"
            else -> "Ultimate"
        }
        when (upgradeMode) {
            UpgradeMode.ONBOARDING -> sendEvent("Onboarding Flow", "Upgrade", label = versionStatus)
            UpgradeMode.UPGRADE -> sendEvent("IAP", "Upgrade", label = versionStatus)
        }
    }

    fun trackViewPremiumSettings() {
        sendEvent("Settings", "View Premium")
    }

    /**
     * A null category, action or label leaves that field unset. The optional block receives the
     * builder after the standard fields and the dimension are set, so it can add or overwrite them
     * before the hit is built.
     */
    private fun sendEvent(category: String?, action: String?, label: String? = null, block: (HitBuilders.EventBuilder.() -> Unit)? = null) {
        val eventBuilder = HitBuilders.EventBuilder()
        if (category != null) {
            eventBuilder.setCategory(category)
        }
        if (action != null) {
            eventBuilder.setAction(action)
        }
        if (label != null) {
            eventBuilder.setLabel(label)
        }
        // Evaluated on every hit, so the dimension reflects the plan at send time rather than at
        // initialize.
        eventBuilder.setCustomDimension(1, planLabel())
        block?.invoke(eventBuilder)
        // Does nothing when initialize has not run.
        tracker?.send(eventBuilder.build())
    }

    private fun planLabel(): String {
        // CLASSIC maps to classic, ULTIMATE and SUBSCRIPTION both map to premium, and every other
        // status maps to non-premium.
        return when (SubscriptionManager.PremiumManager.premiumStatus()) {
            Tier.CLASSIC -> "classic"
            Tier.ULTIMATE, Tier.SUBSCRIPTION -> "premium"
            else -> "non-premium"
        }
    }

}
