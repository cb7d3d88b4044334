/*
 * Acts as the app's entry screen: it loads the stored user and question data, optionally syncs
 * with the server, and then hands off to one other screen before finishing. initView picks a path:
 * the cold path goes through loadUser, then handleQuestions, then either syncThenRoute or
 * initQuestions, while the warm path calls routeToNextScreen directly. routeToNextScreen gives
 * precedence to a deep link, then a shortcut action, and otherwise calls routeByExpiry, which
 * checks the license against server time. When access has expired, the accessExpired flag and the
 * expiredDialog field keep the blocking dialog alive across pauses until the user upgrades or
 * wipes progress.
 */
package com.cyriro.feature.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.IntercomManager
import com.cyriro.account.NotificationHelper
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ExamMetadataCache
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.QuestionsMetadata
import com.cyriro.data.store.ServerTime
import com.cyriro.data.store.SubscriptionCache
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.data.store.WyzantRepository
import com.cyriro.deeplink.DeepLinkHandler
import com.cyriro.ui.DialogFactory
import com.cyriro.error.NoInternetException
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.dashboard.HelpfulInfoActivity
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.onboarding.OnboardingSplashActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.settings.SettingsActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.analytics2.DailySyncJob
import com.cyriro.network.StartupJob
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_launch.progress
import timber.log.Timber
import com.commit451.gimbal.Gimbal

class LaunchActivity : BaseActivity() {

    /**
     * Created and locked in initView before any routing starts; being lateinit, it must not be
     * touched earlier.
     */
    private lateinit var gimbal: Gimbal
    /**
     * Set only by routeByExpiry when the license is past server time; onResume reads it to bring
     * the expired dialog back after returning, for example from the upgrade screen.
     */
    private var accessExpired: Boolean = false

    /**
     * Non-null metadata means questions are already on the device, so the version is recorded and
     * a sync is tried; null means nothing is stored, so the questions are downloaded before any
     * routing.
     */
    private fun handleQuestions(questionsData: QuestionsMetadata?) {
        if (questionsData != null) {
            Timber.d("Questions found. Version: %s, Count: %d", questionsData.version, questionsData.numberOfQuestions)
            saveQuestionsVersion(questionsData.version)
            syncThenRoute()
        } else {
            initQuestions()
        }
    }

    /**
     * The three prefetches are fired before routing on every path, including first launch. A
     * normal launcher tap carries the MAIN action and no data, so it goes to routeFromShortcut,
     * matches no shortcut and falls through to routeByExpiry.
     */
    private fun routeToNextScreen(skipSync: Boolean = false) {
        App.instance.runInBackground(WyzantRepository.status(), "Pre-cached wyzant status")
        App.instance.runInBackground(WyzantRepository.tutors(), "Pre-cached wyzant tutors")
        App.instance.runInBackground(ExamMetadataCache.fetchMetadata(), "Pre-cached exam metadata")

        if (App.instance.preferences.hasSeenOnboarding) {
            val data = intent.data
            val action = intent.action

            if (data != null) {
                handleDeepLink(data)
            } else if (action != null) {
                routeFromShortcut(action)
            } else {
                routeByExpiry()
            }
        } else {
            // The flag is written before the onboarding screen starts, so the next launch takes
            // the routing branch instead of repeating onboarding.
            App.instance.preferences.hasSeenOnboarding = true
            startActivity(OnboardingSplashActivity.createIntent(this))
            finish()
        }

        // The warm path from initView passes skipSync, so the pending launch task runs only after
        // a cold load.
        if (!skipSync) {
            App.instance.pendingLaunchTask()?.run()
        }
    }

    /**
     * Each callback opens one screen with a fade and finishes this activity. openDashboard and
     * openLink instead go through routeByExpiry, so those links still get the expiry check and the
     * dialog.
     */
    private fun handleDeepLink(uri: Uri) {
        val listener = object : DeepLinkHandler.Listener {
            override fun openPractice() {
                startActivity(PracticeActivity.createIntent(this@LaunchActivity, false))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openPracticeFlagged() {
                startActivity(PracticeActivity.createIntent(this@LaunchActivity, true))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openProfile() {
                startActivity(ProfileActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openExamHistory() {
                startActivity(ExamHistoryActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openLoadExam() {
                startActivity(LoadExamActivity.createIntent(this@LaunchActivity, ExamConfig.createDefault(), ExamDisplayConfig.createDefault()))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openExamReadiness() {
                startActivity(ExamReadinessActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openSettings() {
                startActivity(SettingsActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openQotdHistory() {
                startActivity(QuestionOfTheDayHistoryActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openWyzant() {
                startActivity(WyzantTutorActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openHelp() {
                startActivity(HelpfulInfoActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openUpgrade() {
                startActivity(PremiumManager.createUpgradeIntent(this@LaunchActivity, user))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openDashboard() {
                routeByExpiry()
            }

            override fun openLink(link: String) {
                routeByExpiry()
            }

            override fun openSignUp() {
                startActivity(AuthActivity.createIntent(this@LaunchActivity))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }

            override fun openLogin() {
                startActivity(AuthActivity.createIntent(this@LaunchActivity, "login"))
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }
        }

        DeepLinkHandler(listener).handle(uri.toString())
    }

    /**
     * For the two-screen shortcuts, the dashboard is started first and the target second, so the
     * target sits on top and Back returns to the dashboard. Matched shortcuts skip the expiry
     * check. Any other action falls back to routeByExpiry.
     */
    private fun routeFromShortcut(action: String) {
        var isHandled = true

        if (action == getString(R.string.action_quick_10)) {
            startActivity(DashboardActivity.createIntent(this))
            startActivity(LoadExamActivity.createIntent(this))
        } else if (action == getString(R.string.action_qotd)) {
            startActivity(PracticeActivity.createIntent(this, qotd = true))
        } else if (action == getString(R.string.action_exam_history)) {
            startActivity(DashboardActivity.createIntent(this))
            startActivity(ExamHistoryActivity.createIntent(this))
        } else {
            isHandled = false
        }

        if (isHandled) {
            finish()
        } else {
            routeByExpiry()
        }
    }

    /**
     * Without a stored user the version is dropped with no error.
     */
    private fun saveQuestionsVersion(version: String) {
        val user = AccountManager.loadCurrentUser()
        if (user != null) AccountManager.saveQuestionsVersion(user, version)
    }

    /**
     * Refreshes the Intercom data in the background.
     */
    private fun refreshCache() {
        App.instance.runInBackground(IntercomManager.registerUser())
    }

    /**
     * Loads the questions onto the device. Once they are saved, route the app to the next
     * screen. If an error occurs, show a message and close the app.
     */
    private fun initQuestions() {
        // Fades the progress indicator in, because this download may take a while.
        progress.animate().alpha(1f)
        Timber.d("No questions on devices. Initializing questions")
        QuestionCache.syncUserMetadata(applicationContext)
                .autoDisposeWithActivity(this)
                .subscribe({ questionMetadata ->
                    saveQuestionsVersion(questionMetadata.version)
                    // Called with skipSync left false, so the pending launch task also runs once
                    // the questions are saved.
                    routeToNextScreen()
                }) { throwable ->
                    Timber.e(throwable)
                    toast("Unable to load questions")
                    finish()
                }
    }

    /**
     * Routes the user based on their license expiry status. If their expiry is
     * before the server date, show the expired access dialog. Otherwise, open the dashboard.
     */
    private fun routeByExpiry() {
        // Expiry is compared against time fetched from the server, not the device clock. For
        // example, an expiry one day before the server time counts as expired, while a null expiry
        // always goes to the dashboard.
        ServerTime.fetch()
                .autoDisposeWithActivity(this)
                .subscribe({ serverDate: Date ->
                    val expiryDate = user.licenseExpirationDate
                    if (expiryDate != null && expiryDate.before(serverDate)) {
                        progress.visibility = View.GONE
                        // The premium flag is cleared and the expiry nulled and saved, so a later
                        // routeByExpiry call, such as the one after wipeProgress, finds no expiry
                        // and opens the dashboard.
                        accessExpired = true
                        user.didPurchasePremium = false
                        user.licenseExpirationDate = null
                        AccountManager.save(user)
                        showExpiredDialog()
                    } else {
                        val intent = Intent(this, DashboardActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    }
                }) { throwable ->
                    Timber.e(throwable)
                    // If server time cannot be fetched, the activity closes without a message and
                    // without opening any screen.
                    finish()
                }
    }

    /**
     * Both fields null means there is no stored user but the device is online; a non-null first
     * field means a stored user was found.
     */
    data class LaunchData(val userAppMetadata: UserAppMetadata?, val questionsMetadata: QuestionsMetadata?)

    /**
     * Loads the user and the questions metadata on-device and routes accordingly. Without a
     * stored user, a connection is required to launch the app.
     */
    private fun loadUser() {
        Timber.d("Loading user")
        /**
         * The deferred body runs when subscribed, and its blocking calls make the steps strictly
         * ordered: the subscription refresh finishes before the question metadata is read. The
         * NoInternetException thrown here reaches the error callback below.
         */
        val loadUserAndQuestions = Single.defer<LaunchData> {
            Timber.d("getting user")
            val user = AccountManager.loadCurrentUser()
            val userMetadata = AccountManager.fetchCachedAppMetadata().blockingGet().orNull()
            // The user and the cached metadata must both exist; if only one of them is present,
            // the launch is handled as if there were no user.
            if (user != null && userMetadata != null) {
                refreshCache()
                SubscriptionCache.refresh(user).blockingAwait()
                Timber.d("getting questions metadata")
                val questionsMetadata = QuestionCache.questionsMetadata.blockingGet().orNull()
                Single.just(LaunchData(userMetadata, questionsMetadata))
            } else {
                if (ConnectivityChecker.isConnected(this)) {
                    Single.just(LaunchData(null, null))
                } else {
                    throw NoInternetException()
                }
            }
        }
        loadUserAndQuestions.autoDisposeWithActivity(this)
                .subscribe({ (user, questionsMetadata) ->
                    if (user != null) {
                        Timber.d("Got user on launch")
                        NotificationHelper.scheduleNotifications(user)
                        handleQuestions(questionsMetadata)
                    } else {
                        Timber.d("No user on launch")
                        if (App.instance.preferences.hasSeenOnboarding) {
                            Timber.d("Seen Onboarding, open Login")
                            startActivity(AuthActivity.createIntent(this))
                            finish()
                        } else {
                            Timber.d("First launch, open Onboarding")
                            val syncDelayDays = dataStore.syncDelayDays
                            // The daily sync is delayed by syncDelayDays whole days; for example,
                            // 3 days gives 259,200,000 milliseconds.
                            DailySyncJob.schedule(TimeUnit.DAYS.toMillis(syncDelayDays.toLong()))
                            App.instance.preferences.hasSeenOnboarding = true
                            this.startActivity(OnboardingSplashActivity.createIntent(this))
                            finish()
                        }
                    }
                }) { throwable ->
                    Timber.e(throwable)
                    val message: String
                    // Only the offline first launch gets a connection hint; every other failure
                    // suggests reinstalling. Both cases close the app.
                    if (throwable is NoInternetException) {
                        message = "Please connect to launch the app for the first time."
                    } else {
                        message = "Unable to start app. Please reinstall"
                    }
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    finish()
                }
    }

    /**
     * Holds the current expired dialog so that showing it again dismisses the old one instead of
     * stacking a second copy.
     */
    private var expiredDialog: MaterialDialog? = null

    /**
     * Notify user that their access has expired and they can either upgrade, or reset
     * their progress, clear their exam history and study for free.
     */
    private fun showExpiredDialog() {
        if (expiredDialog != null) expiredDialog!!.dismiss()

        expiredDialog = with(MaterialDialog.Builder(this)) {
            title("Your access has expired!")
            content("Your premium access has expired. Unlock Ultimate now to gain lifetime access to the latest content and enhance your studies. Or, start fresh. Clear your exam history and study for free.")
            positiveText("Go Ultimate!")
            negativeText("Study Free")
            // The dialog cannot be cancelled, so the user has to choose either to upgrade or to
            // study free.
            cancelable(false)
            // The upgrade screen opens without finishing this activity; coming back triggers
            // onResume, which shows the dialog again because accessExpired is still set.
            onPositive(SingleButtonCallback { dialog, which ->
                startActivity(PremiumManager.createUpgradeIntent(this@LaunchActivity, user))
            })
            // A confirmation dialog comes first. Its cancel button rebuilds the expired dialog,
            // and its confirm button starts the wipe.
            onNegative(SingleButtonCallback { dialog, which ->
                MaterialDialog.Builder(this@LaunchActivity).apply {
                    title("Confirm Reset")
                    cancelable(false)
                    content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
                    positiveText("Reset My Progress")
                    negativeText(R.string.cancel)
                    onPositive(SingleButtonCallback { dialog, which ->
                        wipeProgress()
                    })
                    onNegative(SingleButtonCallback { dialog, which ->
                        showExpiredDialog()
                    })
                }.show()
            })
            show()
        }
    }

    /**
     * Wipe the user's progress and clear the stored dates, then route by expiry again.
     */
    private fun wipeProgress() {
        // User data is uploaded first. Only on success are the sync and exam dates cleared, the
        // user saved and routeByExpiry run again, which now reaches the dashboard because the
        // expiry was nulled earlier. On failure, the Snackbar's retry calls this method again and
        // shows a new loading dialog.
        val loadingDialog = DialogFactory.showLoading(this, "Wiping data...", false)
        syncManager.uploadUserData()
                .autoDisposeWithActivity(this)
                .subscribe({
                    user.lastSyncDate = null
                    user.lastExamDate = null
                    AccountManager.save(user)
                    loadingDialog.dismiss()
                    routeByExpiry()
                }, { throwable ->
                    Timber.e(throwable)
                    loadingDialog.dismiss()
                    Snackbar.make(root, "Unable to reset progress", Snackbar.LENGTH_SHORT)
                            .setAction(R.string.retry) { wipeProgress() }
                            .show()
                })
    }

    override fun createRootView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_launch, parent, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // When the app's own bar colors are in use, both the status bar and the navigation bar
        // take the primary color.
        if (!settings.usesDefaultSystemBarColors()) {
            val primaryColor = ContextCompat.getColor(this, R.color.primary)
            window.statusBarColor = primaryColor
            window.navigationBarColor = primaryColor
        }

        gimbal = Gimbal(this)
        gimbal.lock()

        Timber.d("Showing splash")
        // A null in-memory app metadata selects the cold path, which loads everything from
        // storage. Otherwise the warm path routes immediately, skipping the sync, and refreshes
        // Intercom in the background.
        if (AccountManager.appMetadata == null) {
            // The check prevents a second copy of the startup job from being scheduled on repeated
            // cold launches.
            if (!StartupJob.isScheduled()) {
                StartupJob.schedule()
            }
            loadUser()
        } else {
            routeToNextScreen(skipSync = true)
            refreshCache()
        }
    }

    override fun onResume() {
        super.onResume()
        // This is true only after routeByExpiry has found an expired license during this
        // activity's life.
        if (accessExpired) {
            showExpiredDialog()
        }
    }

    /**
     * Must return false, because loadUser's no-user branch has to run here before anyone is signed
     * in.
     */
    override fun requiresAuth(): Boolean {
        return false
    }

    /**
     * Syncs with the server when connected and onboarding has been seen, re-initializing
     * the questions if none are stored, then routes to the next screen.
     */
    private fun syncThenRoute() {
        // The sync is skipped when offline or before onboarding has been seen, but routing still
        // goes ahead.
        if (!ConnectivityChecker.isConnected(this) || !App.instance.preferences.hasSeenOnboarding) {
            Timber.d("Not syncing since not connected")
            routeToNextScreen()
            return
        }

        Timber.d("Attempting to sync")
        progress.animate().alpha(1f)

        // syncAll completes before the metrics are read; if no metrics are cached, the questions
        // are downloaded again before the completion signal.
        Completable.defer {
            syncManager.syncAll()
                    .blockingAwait()
            if (QuestionMetricsCache.loadCachedMetrics().blockingGet().isEmpty()) {
                Timber.d("Questions or metrics are empty. Re-initializing questions")
                QuestionCache.syncUserMetadata(this).blockingGet()
            }
            Completable.complete()
        }.autoDisposeWithActivity(this)
                .subscribe({
                    Timber.d("Synced with server")
                    routeToNextScreen()
                }) { throwable ->
                    Timber.e(throwable, "Cannot sync with server")
                    routeToNextScreen()
                }
    }

    companion object {

        /**
         * The intent carries no data and no action, so once onboarding has been seen it ends in
         * routeByExpiry.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LaunchActivity::class.java)
        }
    }
}
