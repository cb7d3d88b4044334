/*
 * Shows the account's tier, login details and plan expiry, and lets the user change the profile
 * photo, email or password, open upgrade screens or log out. initView wires the toolbar and click
 * handlers, draws the status through showAccountStatus and registers for bus events, which
 * onDestroy unregisters. showAccountStatus refreshes account info and the photo, then
 * loadExpiration fetches server time asynchronously and picks either the subscription or the
 * license end date to display. Gallery, camera and email-change results all return through
 * onActivityResult. Each action that changes the account calls setResult(RESULT_OK) so the calling
 * screen can tell something changed.
 */
package com.cyriro.feature.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.DateFormatters
import com.cyriro.account.EventBusHelper
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.account.SocialAccountManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.clearTask
import com.cyriro.core.displayName
import com.cyriro.core.simpleFormat
import com.cyriro.core.setTextColorRes
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ServerTime
import com.cyriro.data.store.Subscription
import com.cyriro.data.store.User
import com.cyriro.ui.DialogFactory
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.PurchaseEvent
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.settings.ChangeEmailActivity
import com.cyriro.feature.settings.ChangePasswordActivity
import com.cyriro.feature.upgrade.PremiumPath
import com.cyriro.feature.upgrade.UpgradeMode
import java.io.File
import java.util.Date
import kotlinx.android.synthetic.main.activity_profile.*
import org.greenrobot.eventbus.Subscribe
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import timber.log.Timber

class ProfileActivity : BaseActivity() {

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_profile, container, false)

    /**
     * Status is drawn before the listeners are attached, and bus registration comes last so that
     * an event calling showAccountStatus finds every view already set up.
     */
    override fun initView(root: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.nav_profile)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        showAccountStatus()

        buttonRestoreOrUpgrade.setOnClickListener {
            openUpgradeScreen()
        }

        // Photo changes are uploaded, so the options dialog only opens while a connection is
        // available; otherwise a snackbar explains why.
        profileLayout.setOnClickListener {
            if (ConnectivityChecker.isConnected(this)) {
                showPhotoOptions()
            } else {
                snackbar(getString(R.string.network_connection_required))
            }
        }

        buttonChangeEmail.setOnClickListener {
            // Request code 0 is matched in onActivityResult, which refreshes the account info and
            // marks the result OK after a successful email change.
            startActivityForResult(ChangeEmailActivity.createIntent(this), 0)
        }

        buttonChangePassword.setOnClickListener {
            startActivity(ChangePasswordActivity.createIntent(this))
        }

        buttonLogout.setOnClickListener {
            confirmLogout()
        }

        buttonAccountStatus.setOnClickListener {
            // Maps the current tier to a PremiumPath, records it in analytics, then shows the path
            // fragment under the tag "premiumPath".
            val path = PremiumPath.fromTier(PremiumManager.currentTier())
            AnalyticsTracker.trackAccountStatus(path)
            PremiumPathFragment.newInstance(path, UpgradeMode.UPGRADE)
                .show(supportFragmentManager, "premiumPath")
        }

        rootUpgrade.setOnClickListener {
            // The intent is always started; shouldShowUpgrade only decides whether the
            // premium-settings view is tracked.
            val intent = PremiumManager.createUpgradeIntent(this, profile)
            if (PremiumManager.shouldShowUpgrade(profile)) {
                AnalyticsTracker.trackViewPremiumSettings()
            }
            startActivity(intent)
        }
        val tier = PremiumManager.currentTier()
        // Uses the same rule as showAccountStatus: the upgrade row is hidden for ULTIMATE and
        // SUBSCRIPTION and shown for every other tier.
        rootUpgrade.visibility = if (tier == Tier.ULTIMATE || tier == Tier.SUBSCRIPTION) View.GONE else View.VISIBLE

        // Paired with the unregister call in onDestroy.
        EventBusHelper.register(this)
    }

    /**
     * Only the positive button goes on to reauthenticateAndLogout; cancel just closes the dialog.
     */
    private fun confirmLogout() {
        // Ask for confirmation before logging out
        MaterialDialog.Builder(this).apply {
            title(R.string.logout)
            content(R.string.logout_confirmation)
            positiveText(R.string.yes)
            onPositive { _, _ ->
                reauthenticateAndLogout()
            }
            negativeText(R.string.cancel)
            show()
        }
    }

    private fun reauthenticateAndLogout() {
        val dialog = DialogFactory.showLoading(this, getString(R.string.logging_out), false)

        // The subscription is bound through autoDisposeWithActivity. On success the auth screen is
        // opened with its task cleared and this activity finishes, so back cannot return to a
        // logged-out profile. On failure the dialog is dismissed, the error is logged and the user
        // stays here.
        SocialAccountManager.logOut()
            .autoDisposeWithActivity(this)
            .subscribe({
                dialog.dismiss()
                val intent = AuthActivity.createIntent(this, "login reauth")
                intent.clearTask()
                startActivity(intent)
                finish()
            }, {
                dialog.dismiss()
                Timber.e(it, "Failed to log out")
                Snackbar.make(root, "Unable to log out", Snackbar.LENGTH_LONG).show()
            })
    }

    private fun showPhotoOptions() {
        // Item indexes are fixed: 0 picks from the gallery, 1 opens the camera, and 2 (delete)
        // exists only when avatarUrl is non-null, so which == 2 can only occur in that case.
        val hasExistingPhoto = user.avatarUrl != null
        val items = mutableListOf(getString(R.string.choose_photo), getString(R.string.take_photo))
        if (hasExistingPhoto) {
            items.add(getString(R.string.delete))
        }

        MaterialDialog.Builder(this).apply {
            title(R.string.add_profile_photo)
            items(items)
            itemsCallback { dialog, view, which, text ->
                when (which) {
                    0 -> {
                        if (EasyImage.canDeviceHandleGallery(this@ProfileActivity)) {
                            EasyImage.openGallery(this@ProfileActivity, 0)
                        } else {
                            Toast.makeText(this@ProfileActivity, "No gallery app", Toast.LENGTH_SHORT).show()
                        }
                    }
                    1 -> EasyImage.openCamera(this@ProfileActivity, 0)
                    2 -> {
                        // Delete existing photo
                        user.avatarImageFile = null
                        profileLayout.update(true, user)
                        AccountManager.cacheUser(user)
                        setResult(Activity.RESULT_OK)
                    }
                }
            }
            negativeText(R.string.cancel)
            show()
        }
    }

    /**
     * Each result is checked for request code 0 first and then always handed to EasyImage, which
     * dispatches to the callback below for picker results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle email change result
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            updateAccountInfo()
            setResult(Activity.RESULT_OK)
        }

        EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
            override fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Only the first picked file is uploaded; any others are ignored.
                uploadPhoto(imagesFiles[0])
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                showPhotoError(e!!)
            }

            override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                super.onCanceled(source, type)
                if (source == EasyImage.ImageSource.CAMERA_IMAGE) {
                    // A cancelled camera capture can leave a file behind, so it is deleted here.
                    EasyImage.lastlyTakenButCanceledPhoto(this@ProfileActivity)?.delete()
                }
            }
        })
    }

    private fun uploadPhoto(imageFile: File) {
        val dialog = DialogFactory.showLoading(this, "Updating image", false)
        AccountManager.uploadImage(user, imageFile)
            .autoDisposeWithActivity(this)
            .subscribe({
                dialog.dismiss()
                // Clears Glide's photo cache directory so the redraw below loads the new avatar
                // instead of a cached copy.
                Glide.getPhotoCacheDir(this)?.deleteRecursively()
                profileLayout.update(true, user)

                // Update state to indicate a change had been made
                setResult(Activity.RESULT_OK)
            }, {
                dialog.dismiss()
                showPhotoError(it)
            })
    }

    private fun showPhotoError(e: Throwable) {
        Timber.e(e)
        Toast.makeText(this, "Unable to add photo", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every branch runs updateAccountInfo, redraws the photo and calls loadExpiration. Tiers
     * differ only in the label and in whether the restore/upgrade button shows. For example,
     * CLASSIC sets the classic label and shows both that button and the upgrade row. The else
     * branch leaves the label text unchanged.
     */
    private fun showAccountStatus() {
        val tier = PremiumManager.currentTier()
        textAccountStatus.visibility = View.VISIBLE
        rootUpgrade.visibility = if (tier == Tier.ULTIMATE || tier == Tier.SUBSCRIPTION) View.GONE else View.VISIBLE
        when (tier) {
            Tier.ULTIMATE -> {
                textAccountStatus.setText(R.string.ultimate)
                buttonRestoreOrUpgrade.visibility = View.GONE
                updateAccountInfo()
                profileLayout.update(true, user)
                loadExpiration()
            }
            Tier.SUBSCRIPTION -> {
                textAccountStatus.setText(R.string.subscription)
                buttonRestoreOrUpgrade.visibility = View.GONE
                updateAccountInfo()
                profileLayout.update(true, user)
                loadExpiration()
            }
            Tier.CLASSIC -> {
                textAccountStatus.setText(R.string.classic)
                buttonRestoreOrUpgrade.visibility = View.VISIBLE
                updateAccountInfo()
                profileLayout.update(true, user)
                loadExpiration()
            }
            Tier.FREE -> {
                textAccountStatus.setText(R.string.free)
                buttonRestoreOrUpgrade.visibility = View.VISIBLE
                updateAccountInfo()
                profileLayout.update(true, user)
                loadExpiration()
            }
            else -> {
                updateAccountInfo()
                profileLayout.update(true, user)
                loadExpiration()
            }
        }
    }

    private fun loadExpiration() {
        ServerTime.fetch()
            .autoDisposeWithActivity(this)
            .subscribe({ currentDate ->
                val tier = PremiumManager.currentTier()
                val subscription = PremiumManager.currentSubscription()
                when {
                    // Subscription dates are used only when the tier is SUBSCRIPTION and a
                    // subscription object exists. In every other case the profile's license end
                    // date is used. Fetch errors are only logged, leaving the expiry section as it
                    // was.
                    tier == Tier.SUBSCRIPTION && subscription != null -> {
                        showExpiration(subscription, currentDate)
                    }
                    else -> {
                        showExpirationRange(profile.licenseExpirationDate, currentDate)
                    }
                }
            }, { Timber.e(it) })
    }

    private fun updateAccountInfo() {
        // Set the heading to the user's display name if available, otherwise use generic text
        textUsernameHeader.text = user.displayName()
            ?: resources.getString(R.string.account_information)

        val type = user.loginProvider
        // Logout is hidden only for LoginProvider.NONE. The account section is shown only for
        // EMAIL or NONE, the two providers where email and password settings apply.
        buttonLogout.visibility = if (type != User.LoginProvider.NONE) View.VISIBLE else View.GONE
        rootAccountInformation.visibility = if (type == User.LoginProvider.EMAIL || type == User.LoginProvider.NONE) View.VISIBLE else View.GONE
        // Turns the enum name into a capitalised word, for example EMAIL becomes "Email".
        textAccountType.text = type.name.lowercase().replaceFirstChar { it.uppercase() }
        val email = when (type) {
            User.LoginProvider.EMAIL -> user.email
            User.LoginProvider.NONE -> resources.getString(R.string.account_information_no_email)
            else -> ""
        }
        textEmail.text = email
    }

    private fun showExpirationRange(premiumEndDate: Date?, currentDate: Date) {
        // Only end dates strictly after the server time are shown. A null or past date hides the
        // whole expiry section.
        if (premiumEndDate != null && premiumEndDate.after(currentDate)) {
            rootExpires.visibility = View.VISIBLE

            // Get days until premium ends
            val daysUntilPremiumEnds = DateFormatters.daysBetween(premiumEndDate, currentDate).toInt()
            showExpiryDetails(premiumEndDate, daysUntilPremiumEnds)
        } else {
            rootExpires.visibility = View.GONE
        }
    }

    private fun showExpiration(subscription: Subscription, currentDate: Date) {
        val expireDate = subscription.expiresAt
        if (expireDate != null && expireDate.after(currentDate)) {
            rootExpires.visibility = View.VISIBLE

            val daysUntilExpire = DateFormatters.daysBetween(expireDate, currentDate).toInt()
            // Roughly ten years of days (3650) marks lifetime access. For example, 4000 days shows
            // the lifetime text and hides the day count, while 30 days shows renewal or expiry
            // text depending on willAutoRenew.
            if (daysUntilExpire < 3650) { // Ten years or more away is shown as lifetime access
                if (subscription.willAutoRenew) {
                    showRenewalDetails(expireDate, daysUntilExpire)
                } else {
                    showExpiryDetails(expireDate, daysUntilExpire)
                }
                textDaysLeft.visibility = View.VISIBLE
            } else {
                textExpires.setText(R.string.lifetime_access)
                textDaysLeft.visibility = View.GONE
            }
        } else {
            rootExpires.visibility = View.GONE
        }
    }

    /**
     * Renewal shows the date and a bare day count, without the "days left" wrapper used for
     * expiry.
     */
    private fun showRenewalDetails(date: Date, daysUntilRenewal: Int) {
        textExpires.text = resources.getString(R.string.plan_renews_fmt, date.simpleFormat())
        textDaysLeft.text = formatDaysLeft(daysUntilRenewal)
    }

    private fun showExpiryDetails(date: Date, daysUntilEnd: Int) {
        textExpires.text = resources.getString(R.string.plan_expires_fmt, date.simpleFormat())
        textDaysLeft.text = resources.getString(R.string.days_left_fmt, formatDaysLeft(daysUntilEnd))
        // Seven days or fewer turns the count lipstick-coloured. Nothing here sets the colour back
        // for larger counts.
        if (daysUntilEnd <= 7) {
            textDaysLeft.setTextColorRes(R.color.lipstick)
        }
    }

    /**
     * Produces the number, a space, then the plural string resource chosen for that count, so 1
     * and 5 can use different word forms.
     */
    private fun formatDaysLeft(daysUntilRenewal: Int): String =
        StringBuilder()
            .append(daysUntilRenewal)
            .append(" ")
            .append(resources.getQuantityString(R.plurals.days, daysUntilRenewal, daysUntilRenewal))
            .toString()

    @Subscribe
    fun onEvent(event: AccountChangedEvent) {
        showAccountStatus()
    }

    @Subscribe
    fun onEvent(event: PurchaseEvent) {
        showAccountStatus()
    }

    /**
     * Unlike the rootUpgrade handler, this path records no analytics.
     */
    private fun openUpgradeScreen() {
        startActivity(PremiumManager.createUpgradeIntent(this, profile))
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no bus event reaches this activity while it is
        // being torn down.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    companion object {

        fun createIntent(context: Context): Intent = Intent(context, ProfileActivity::class.java)

    }

}
