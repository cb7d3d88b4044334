/*
 * Hosts the account-setup onboarding pager and receives each step's callbacks through
 * OnboardingHost. initView builds the section list from the intent flag and the current tier, then
 * wires up the pager, progress bar and skip button. The steps write to the shared profile and user
 * objects and save them through AccountManager. next either pages forward or, on the last page,
 * leaves for the dashboard. Every exit, including back and the upgrade request, runs an update
 * check before it starts the target activity and finishes this one.
 */
package com.cyriro.feature.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.commit451.teleprinter.Teleprinter
import com.cyriro.account.DateFormatters
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.core.addOnPageSelectedListener
import com.cyriro.core.animateProgress
import com.cyriro.core.clearTask
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingPagerAdapter.Section
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.ui.DialogFactory
import com.cyriro.update.UpdateManager
import kotlinx.android.synthetic.main.activity_onboarding_create_account.*

class OnboardingCreateAccountActivity : BaseActivity(), OnboardingHost {

    companion object {

        /**
         * includeName defaults to true and is stored under the "name" extra, which the lazy
         * includeName property reads back.
         */
        fun createIntent(context: Context, includeName: Boolean = true): Intent {
            return Intent(context, OnboardingCreateAccountActivity::class.java).apply {
                putExtra("name", includeName)
            }
        }
    }

    // Whether the name step is part of the flow
    private val includeName by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("name") as Boolean }

    private lateinit var adapter: OnboardingPagerAdapter
    private lateinit var teleprinter: Teleprinter

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_onboarding_create_account, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)

        // Order is fixed: the optional name step, then plan choice, then the current plan step for
        // free-tier users only. The list therefore holds one to three sections.
        val sections = mutableListOf<Section>()
        if (includeName) {
            sections.add(Section.NameSection)
        }
        sections.add(Section.PlanChoiceSection)
        if (PremiumManager.tier == Tier.FREE) {
            sections.add(Section.CurrentPlanSection)
        }
        adapter = OnboardingPagerAdapter(supportFragmentManager, sections)

        viewPager.adapter = adapter
        viewPager.addOnPageSelectedListener(::updateProgress)

        buttonSkip.setOnClickListener {
            // Indexes the same list that was given to the adapter, so the pager position maps
            // directly to the section on screen.
            when (sections[viewPager.currentItem]) {
                is Section.NameSection -> AnalyticsTracker.trackSkipFirstName()
                is Section.PlanChoiceSection -> AnalyticsTracker.trackSkipStudyPreference()
                is Section.CurrentPlanSection -> AnalyticsTracker.trackSkipCurrentPlan()
            }
            next()
        }

        // Sets progress for the first page directly, because it is shown without any page change.
        updateProgress(0)
    }

    private fun updateProgress(position: Int) {
        // The percent is the one-based page over the page count. With three pages, position 1
        // gives (2 / 3 * 100).toInt() = 66. A null adapter counts as one page.
        val percent = ((position + 1) / (viewPager.adapter?.count ?: 1).toFloat() * 100).toInt()
        progress.animateProgress(percent)
    }

    private fun launchAfterUpdateCheck(intent: Intent) {
        // The loading dialog is handed to the update check. The target activity starts, and this
        // one finishes, only when the check calls back.
        val dialog = DialogFactory.showLoading(this)
        UpdateManager.checkForUpdates(this, dialog) {
            startActivity(intent)
            finish()
        }
    }

    private fun finishToDashboard() {
        val intent = DashboardActivity.createIntent(this)
        intent.clearTask()
        launchAfterUpdateCheck(intent)
    }

    override fun onStudyTimeChosen(studyTime: StudyTime) {
        // Choosing a study time also marks the profile as onboarded at step 1 and saves it, even
        // if later pages remain.
        profile.studyNotificationTime = DateFormatters.toTimeMillis(0, studyTime.minutes.toInt())
        profile.studyTimeFrequency = studyTime.goal
        profile.step = 1
        profile.isOnboarded = true
        profile.studyTimePreference = studyTime.minutes.toInt()
        AccountManager.saveProfile(profile)
    }

    override fun onNameEntered(name: String) {
        user.firstName = name
        AccountManager.saveUser(user)
    }

    override fun onUpgradeRequested() {
        val intent = PremiumManager.createUpgradeIntent(this, profile, UpgradeMode.ONBOARDING)
        intent.clearTask()
        launchAfterUpdateCheck(intent)
    }

    override fun next() {
        teleprinter.hideKeyboard()

        val currentItem = viewPager.currentItem

        // On the last page, index count - 1, the flow ends at the dashboard. With no adapter the
        // count is 0 and the check compares against -1, so the pager is asked to move forward
        // instead.
        if (currentItem == (viewPager.adapter?.count ?: 0) - 1) {
            finishToDashboard()
        } else {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }

    // Back never returns to an earlier page; from any step it leaves for the dashboard.
    override fun onBackPressed() {
        finishToDashboard()
    }
}
