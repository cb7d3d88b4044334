/*
 * Navigation drawer base for the dashboard, practice and exam readiness screens. initView
 * registers the activity on the event bus, and onDestroy unregisters it. onPostCreate runs after
 * BaseActivity has set the content view, so it finds the views with ids navigationView and
 * drawerLayout there. It adjusts the header and titles for partnership mode, wires item selection,
 * sets the initial action views and checks the running screen's item. The subscribed events later
 * refresh the login item, the action views and the toolbar badge. Any subclass other than those
 * three screens makes onPostCreate throw.
 */
package com.cyriro.base

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView
import com.cyriro.App
import com.cyriro.account.EventBusHelper
import com.cyriro.account.IntercomManager
import com.cyriro.account.SubscriptionManager
import com.cyriro.data.store.User
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.ProUpgradeEvent
import com.cyriro.event.PurchaseEvent
import com.cyriro.event.SessionChangedEvent
import com.cyriro.event.UnreadCountEvent
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.lanvivex.badge.BadgeDrawable
import com.lanvivex.badge.BadgeFactory

import org.greenrobot.eventbus.Subscribe

abstract class DrawerActivity : BaseActivity() {


    /**
     * Both are lateinit and assigned in onPostCreate, so openDrawer, setActionViewVisible and the
     * event handlers need onPostCreate to have run.
     */
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Stays null until a subclass calls setupToolbar, so the unread handler uses a safe call.
     */
    private var navBadge: BadgeDrawable? = null

    override fun initView(view: View, savedInstanceState: Bundle?) {

        // A subclass that overrides initView must call super, or the handlers below never receive
        // events and onDestroy unregisters an activity that was never registered.
        EventBusHelper.register(this)
    }

    protected fun setupToolbar(toolbar: Toolbar) {
        // The navigation icon becomes a layered drawable with a badge over the menu icon, and the
        // badge shows while Intercom has unread messages.
        val badge = BadgeFactory.createBadge(this, R.drawable.ic_menu_white_24dp)
        toolbar.navigationIcon = badge.layerDrawable
        navBadge = badge.badgeDrawable
        badge.badgeDrawable.setBadgeVisible(IntercomManager.getUnreadCount() > 0)
        badge.badgeDrawable.setColor(ContextCompat.getColor(this, R.color.booger))
    }

    protected fun openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * The id must name a menu item that has an action view, because neither findItem nor
     * actionView is checked for null here.
     */
    protected fun setActionViewVisible(visible: Boolean, id: Int) {
        val actionView = navigationView.menu.findItem(id).actionView
        actionView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateAccountMenu(user: User?) {
        navigationView.menu.findItem(R.id.nav_login_create_account).apply {
            // The item is shown only when the login provider is NONE; a null user compares as not
            // equal and hides it.
            isVisible = user?.loginProvider == User.LoginProvider.NONE
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEvent(event: SessionChangedEvent) {
        // The user getter reads the store again, so these handlers throw if the user was cleared
        // before the event arrives.
        updateAccountMenu(user)
    }

    @Subscribe
    fun onEvent(event: ProUpgradeEvent) {
        setActionViewVisible(false, R.id.nav_settings)
    }

    @Subscribe
    fun onEvent(event: UnreadCountEvent) {
        // For example, a count of 0 hides both the help action view and the toolbar badge, and a
        // count of 3 shows both.
        setActionViewVisible(event.count > 0, R.id.nav_help)
        navBadge?.setBadgeVisible(event.count > 0)
    }

    @Subscribe
    fun onNavigationSignInEvent(event: AccountChangedEvent) {
        updateAccountMenu(user)
    }

    @Subscribe
    fun onNavigationSignUpEvent(event: PurchaseEvent) {
        updateAccountMenu(user)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        navigationView = findViewById(R.id.navigationView)
        drawerLayout = findViewById(R.id.drawerLayout)

        // The menu may lack this item, so its title is set only when the item is found.
        val examReadiness = navigationView.menu.findItem(R.id.nav_exam_readiness)
        if (examReadiness != null) {
            val title = if (App.instance.settings.isPartnership()) R.string.nav_subject_focus else R.string.nav_exam_readiness
            examReadiness.title = getString(title)
        }

        // Only the first header view is used, and one of its two logos is hidden so exactly one
        // shows.
        val headerLayout = navigationView.getHeaderView(0) as ViewGroup
        if (App.instance.settings.isPartnership()) {
            headerLayout.findViewById<View>(R.id.logo).visibility = View.GONE
        } else {
            headerLayout.findViewById<View>(R.id.logoPartnership).visibility = View.GONE
        }

        updateAccountMenu(user)

        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {

            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                closeDrawer()

                // Returning true marks the item as handled; unknown ids fall through to false.
                when (menuItem.itemId) {
                    R.id.nav_dashboard -> {
                        startDashboard()

                        // The current screen finishes after switching, so drawer screens replace
                        // each other instead of stacking. Choosing the running screen's own item
                        // only closes the drawer, because startDashboard also skips that case.
                        if (this@DrawerActivity !is DashboardActivity) {
                            this@DrawerActivity.finish()
                        }

                        return true
                    }

                    R.id.nav_login_create_account -> {
                        // The profile screen, like help and settings, opens without finishing this
                        // activity, so back returns here.
                        closeDrawer()
                        val intent = ProfileActivity.createIntent(this@DrawerActivity)
                        startActivity(intent)
                        return true
                    }

                    R.id.nav_practice -> {
                        startPractice()

                        if (this@DrawerActivity !is PracticeActivity) {
                            this@DrawerActivity.finish()
                        }

                        return true
                    }

                    R.id.nav_exam_readiness -> {
                        startExamReadiness()

                        if (this@DrawerActivity !is ExamReadinessActivity) {
                            this@DrawerActivity.finish()
                        }

                        return true
                    }
                    R.id.nav_help -> {
                        IntercomManager.showHelpCenter()
                        return true
                    }
                    R.id.nav_settings -> {
                        startSettings()
                        return true
                    }
                }

                return false
            }
        })

        setActionViewVisible(IntercomManager.getUnreadCount() > 0, R.id.nav_help)
        // Initial states come from stored flags. For practice, a paid tier with
        // showPracticeNewInNav false shows the view, and the FREE tier always hides it.
        setActionViewVisible(dataStore.showNewResetSetting, R.id.nav_settings)
        setActionViewVisible(dataStore.showExamReadinessNewInNav, R.id.nav_exam_readiness)
        setActionViewVisible(!dataStore.showPracticeNewInNav && SubscriptionManager.currentTier() != Tier.FREE, R.id.nav_practice)

        // Only the three known screens are accepted here; any other subclass throws
        // IllegalStateException.
        when {
            this is DashboardActivity -> navigationView.setCheckedItem(R.id.nav_dashboard)
            this is PracticeActivity -> navigationView.setCheckedItem(R.id.nav_practice)
            this is ExamReadinessActivity -> navigationView.setCheckedItem(R.id.nav_exam_readiness)
            else -> throw IllegalStateException("you need to add the activity's selected icon here")
        }
    }

    private fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    private fun startExamReadiness() {
        if (this@DrawerActivity !is ExamReadinessActivity) {
            startActivity(ExamReadinessActivity.start(this@DrawerActivity))
            // The fade animation replaces the default activity transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startDashboard() {
        if (this@DrawerActivity !is DashboardActivity) {
            startActivity(DashboardActivity.createIntent(this@DrawerActivity))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startPractice() {
        if (this@DrawerActivity !is PracticeActivity) {
            // The second argument is true only on the FREE tier.
            val start = PracticeActivity.start(this@DrawerActivity, SubscriptionManager.currentTier() == Tier.FREE)
            startActivity(start)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun startSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
