/*
 * Runs the settings screen, where the user edits study reminders, the question-of-the-day
 * reminder, the exam date and the account, and picks which question-set version is installed.
 * initView wires every control and then calls showSettings, which redraws all profile-derived
 * fields; the same method runs again after each edit, each OK activity result and each EventBus
 * event. loadVersions fills the shared installedSet and versionManifest fields, and the version
 * click handler reads both with !!. EventBus registration in initView is paired with
 * unregistration in onDestroy.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.snackbar.Snackbar
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.util.Colors
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.DateFormatters
import com.cyriro.account.EventBusHelper
import com.cyriro.account.NotificationHelper
import com.cyriro.account.SocialAccountManager
import com.cyriro.account.UrlOpener
import com.cyriro.base.BaseActivity
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.clearTask
import com.cyriro.core.displayName
import com.cyriro.core.startActivityWithFadeIn
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionsMetadata
import com.cyriro.data.store.ReminderFrequency
import com.cyriro.data.store.User
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.ProUpgradeEvent
import com.cyriro.event.PurchaseEvent
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.profile.ProfileActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.feature.version.VersionAdapter
import com.cyriro.ui.DialogFactory
import com.cyriro.ui.ListDividerDecoration
import com.cyriro.ui.TapTargetListener
import com.cyriro.update.UpdateManager
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import io.reactivex.Single
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.activity_settings.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import timber.log.Timber

class SettingsActivity : BaseActivity() {

  /**
   * Metadata of the installed question set. It stays null until loadVersions reloads it inside its
   * flatMap, and isNotCurrentVersion and the version click handler dereference it with !!.
   */
  private var installedSet: QuestionsMetadata? = null

  /**
   * Manifest from the last successful loadVersions. It supplies the version list for mergeVersion
   * and is handed to RemoteContentUpdateActivity on a full install.
   */
  private var versionManifest: VersionManifest? = null

  /**
   * Created in initView before being attached to listVersions, and refreshed from loadVersions
   * through updateVersions.
   */
  private lateinit var adapterVersions: VersionAdapter

  override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_settings, container, false)
  }

  override fun initView(view: View, savedInstanceState: Bundle?) {
    toolbar.setTitle(R.string.nav_settings)
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
    toolbar.setNavigationOnClickListener { this.onBackPressed() }
    toolbar.inflateMenu(R.menu.open_source_licenses)
    // Returns true only for the licenses item, so any other menu item is reported as unhandled.
    toolbar.setOnMenuItemClickListener { menuItem ->
      if (menuItem.itemId == R.id.action_open_source_licenses) {
        val builder = LibsBuilder()
        builder.withAboutIconShown(true)
        builder.withAboutDescription("Study Anywhere, Anytime")
        builder.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
        builder.withAboutVersionShown(true)
        builder.withActivityColor(Colors(
            ContextCompat.getColor(this, R.color.background_blue),
            ContextCompat.getColor(this, R.color.background_blue_darker)))
        // Passes the app's R.string fields so AboutLibraries can read library definitions declared
        // as string resources.
        builder.withFields(R.string::class.java.fields)
        builder.start(this)

        return@setOnMenuItemClickListener true
      }
      false
    }
    // Clicking the installed version does nothing. A version that UpdateManager.isNextPatch
    // accepts is activated in place. Any other version is first merged with the manifest's full
    // version list and then needs confirmation before the full install starts.
    adapterVersions = VersionAdapter { version ->
      Timber.d("Clicked version %s", version.version)
      if (isNotCurrentVersion(version)) {
        if (UpdateManager.isNextPatch(installedSet!!.version, version.version!!)) {
          performVersionUpdate(version)
        } else {
          showInstallConfirmation(UpdateManager.mergeVersion(version, versionManifest!!.versions))
        }
      }
    }
    listVersions.layoutManager = LinearLayoutManager(this)
    listVersions.adapter = adapterVersions
    listVersions.addItemDecoration(ListDividerDecoration(this))
    // The list sits inside scrollView, so nested scrolling is turned off to leave scrolling to the
    // outer view.
    listVersions.isNestedScrollingEnabled = false

    // showSettings fills the fields from the profile right away, while the two loads below
    // complete asynchronously and fill the version section later.
    showSettings()
    loadLastVersionCheck()
    loadVersions()

    // Stores the QOTD flag through NotificationHelper and shows or hides the time button to match.
    // showSettings sets this switch with setCheckedUntriggered, not isChecked.
    switchQotdReminder.setOnCheckedChangeListener { _, checked ->
      NotificationHelper.setQotdEnabled(profile, checked)
      updateQotdTimeVisibility()
    }
    buttonQotdReminder.setOnClickListener {
      // The whole row toggles the switch, which runs the listener above.
      switchQotdReminder.toggle()
    }

    accountCard.setOnClickListener {
      val intent = ProfileActivity.createIntent(this)
      // The outcome is handled in onActivityResult under REQUEST_CODE_MODIFY_PROFILE.
      startActivityForResult(intent, REQUEST_CODE_MODIFY_PROFILE)
    }
    buttonStudyReminderFrequency.setOnClickListener {
      // Starts from the current frequency, and the chosen value returns in the
      // "reminder_frequency" extra.
      val intent = ReminderFrequencyActivity.newIntent(this, profile.studyTimeFrequency)
      startActivityForResult(intent, REQUEST_CODE_EDIT_STUDY_REMINDER_FREQUENCY)
    }

    buttonStudyNotificationTime.setOnClickListener {
      pickStudyNotificationTime()
    }

    buttonScheduledExamDate.setOnClickListener {
      pickScheduledExamDate()
    }

    buttonQotdNotificationTime.setOnClickListener {
      // The picker's callback value is ignored, and the screen is redrawn from the profile.
      DialogFactory.showQotdPicker(this, profile) { _ ->
        showSettings()
      }
    }

    buttonTermsOfService.setOnClickListener {
      UrlOpener(this).openTerms()
    }
    buttonPrivacyPolicy.setOnClickListener {
      UrlOpener(this).openPrivacyPolicy()
    }
    buttonResetProgress.setOnClickListener {
      MaterialDialog.Builder(this).apply {
        title("Confirm Reset")
        content("Resetting your progress will clear all past exam results, question metrics and user history. Do you want to continue?")
        positiveText("Reset My Progress")
        negativeText(R.string.cancel)
        onPositive { _, _ ->
          resetProgress()
        }
      }.show()
    }
    buttonLogout.setOnClickListener {
      MaterialDialog.Builder(this).apply {
        title(R.string.logout)
        content(R.string.logout_confirmation)
        positiveText(R.string.yes)
        onPositive { _, _ ->
          logout()
        }
        negativeText(R.string.cancel)
      }.show()
    }
    // false here on first render, while onActivityResult passes true after a profile edit.
    profileView.update(false, user)
    // The flag is cleared before the hint is shown, so the hint appears only once.
    if (dataStore.showNewResetSetting) {
      dataStore.showNewResetSetting = false
      showResetProgressHint()
    }
    EventBusHelper.register(this)
  }

  /**
   * Posts ProUpgradeEvent, waits 500 ms, then scrolls to the bottom; Int.MAX_VALUE is clamped to
   * the scroll range. After another 500 ms it highlights text_reset_progress, so the hint appears
   * about one second after the call.
   */
  private fun showResetProgressHint() {
    EventBus.getDefault().post(ProUpgradeEvent())
    scrollView.postDelayed({
      scrollView.smoothScrollTo(0, Int.MAX_VALUE)
      scrollView.postDelayed({
        val target = TapTarget.forView(findViewById<View>(R.id.text_reset_progress),
            "Reset Progress", "You can now reset your progress")
        target.outerCircleColor(R.color.background_blue)
        target.targetRadius(86)
        TapTargetView.showFor(this, target, TapTargetListener())
      }, 500)
    }, 500)
  }

  private fun updateQotdTimeVisibility() {
    // The QOTD time button is shown only while the reminder switch is on.
    buttonQotdNotificationTime.visibility = if (switchQotdReminder.isChecked) View.VISIBLE else View.GONE
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    super.onActivityResult(requestCode, resultCode, intent)
    when (requestCode) {
      // Only RESULT_OK is acted on, so a cancelled screen leaves the profile unchanged. An OK
      // result without the extra reads as frequency 0.
      REQUEST_CODE_EDIT_STUDY_REMINDER_FREQUENCY -> if (resultCode == Activity.RESULT_OK) {
        saveReminderFrequency(intent!!.getIntExtra("reminder_frequency", 0))
        showSettings()
      }
      REQUEST_CODE_MODIFY_PROFILE -> if (resultCode == Activity.RESULT_OK) {
        // The name, the settings and the profile header are all redrawn, because the profile
        // screen may have changed any of them.
        refreshProfileName()
        showSettings()
        profileView.update(true, user)
      }
    }
  }

  override fun onDestroy() {
    // Unregistered before super.onDestroy so no event reaches showSettings while views are being
    // torn down.
    EventBusHelper.unregister(this)
    super.onDestroy()
  }

  /**
   * Account changes and purchases both just redraw the whole screen from profile and user.
   */
  @Subscribe
  fun onEvent(event: AccountChangedEvent) {
    showSettings()
  }

  @Subscribe
  fun onEvent(event: PurchaseEvent) {
    showSettings()
  }

  /**
   * A null date puts the "never" string into the last_checked format, and any other date is
   * formatted with DateFormatters.dateFormat. The parameter shadows the field, so either loader
   * can pass its own copy.
   */
  private fun showLastChecked(installedSet: QuestionsMetadata) {
    val lastCheckedDate = installedSet.lastVersionCheckDate
    val lastChecked: String = if (lastCheckedDate == null) {
      String.format(getString(R.string.last_checked), getString(R.string.never))
    } else {
      String.format(getString(R.string.last_checked), DateFormatters.dateFormat.format(lastCheckedDate))
    }
    textLastVersionCheck.text = lastChecked
  }

  private fun isNotCurrentVersion(version: Version): Boolean {
    // Compares version strings for exact equality, which requires installedSet to be loaded
    // already.
    return version.version != installedSet!!.version
  }

  private fun updateReminderFrequencyText(frequency: Int) {
    textStudyReminderFrequency.text = ReminderFrequency.getFrequencyLabel(this, frequency)
  }

  /**
   * Shows a non-cancellable loading dialog. On success it calls loadVersions, so the list marks
   * the newly active version. On failure it only logs and shows a message.
   */
  private fun performVersionUpdate(version: Version) {
    val loadingDialog = DialogFactory.showLoading(this, getString(R.string.updating), false)
    App.instance.contentUpdater.activateVersion(version.version!!)
      .autoDisposeWithActivity(this)
      .subscribe({
        loadingDialog.dismiss()
        Snackbar.make(root, "Updated version", Snackbar.LENGTH_SHORT).show()
        loadVersions()
      }, { e ->
        Timber.e(e)
        loadingDialog.dismiss()
        Snackbar.make(root, "Unable to perform minor update", Snackbar.LENGTH_SHORT).show()
      })
  }

  private fun showInstallConfirmation(version: Version) {
    MaterialDialog.Builder(this).apply {
      title("Confirm Installation")
      content("Installing a new version overwrites previous exam history. Do you want to continue?")
      positiveText(R.string.update_positive)
      onPositive { _, _ ->
        val intent = RemoteContentUpdateActivity.newIntent(this@SettingsActivity, versionManifest!!, version)
        this@SettingsActivity.startActivityWithFadeIn(intent)
      }
      negativeText(R.string.cancel)
    }.show()
  }

  /**
   * The profile is updated first so that scheduleNotifications and cacheAppMetadata both see the
   * new frequency.
   */
  private fun saveReminderFrequency(frequency: Int) {
    profile.studyTimeFrequency = frequency
    NotificationHelper.scheduleNotifications(profile)
    AccountManager.cacheAppMetadata(profile)
  }

  /**
   * Redraws every profile- and user-derived field. It has no side effects on data, so it is safe
   * to call again after any change. Both a null exam date and a null QOTD time get placeholder
   * text.
   */
  private fun showSettings() {
    val scheduledExamDate = profile.scheduledExamDate
    textScheduledExamDate.text = when (scheduledExamDate) {
      null -> getString(R.string.tap_to_set)
      else -> Companion.dateFormat.format(scheduledExamDate)
    }
    val frequency = profile.studyTimeFrequency
    updateReminderFrequencyText(frequency)

    val studyNotificationTime = profile.studyNotificationTime
    val studyCalendar = DateFormatters.toCalendar(studyNotificationTime)
    textStudyNotificationTime.text = Companion.timeFormat.format(studyCalendar.time)
    switchQotdReminder.setCheckedUntriggered(profile.isQuestionsOfTheDay)
    val qotdTime = profile.qotdTime
    when (qotdTime) {
      null -> textQotdNotificationFrequency.text = "None"
      else -> {
        // qotdTime is converted with toLong before becoming a calendar, unlike
        // studyNotificationTime, which is passed straight through.
        val qotdCalendar = DateFormatters.toCalendar(qotdTime.toLong())
        textQotdNotificationFrequency.text = Companion.timeFormat.format(qotdCalendar.time)
      }
    }
    updateQotdTimeVisibility()
    refreshProfileName()
    // The logout button is hidden when the user has no login provider.
    buttonLogout.visibility = if (user.loginProvider == User.LoginProvider.NONE) View.GONE else View.VISIBLE
  }

  private fun refreshProfileName() {
    // Falls back to the account_information label when displayName() returns null.
    textProfileName.text = user.displayName() ?: resources.getString(R.string.account_information)
  }

  /**
   * Fetches the current set only to show the last-check date early, before the manifest arrives.
   * The result goes to the lambda parameter, not the installedSet field.
   */
  private fun loadLastVersionCheck() {
    QuestionCache.fetchCurrentSet()
      .autoDisposeWithActivity(this)
      .subscribe({ installedSet ->
        showLastChecked(installedSet)
      }, { error ->
        Timber.e(error)
      })
  }

  /**
   * Shows the spinner and fetches the manifest with fetchManifest(true). The flatMap blocks on
   * reloading installedSet, then passes the manifest through unchanged, so the field is set before
   * the subscriber runs. A null or empty version list shows versions_empty, and any other list
   * goes to the adapter together with the installed version. Each success stamps the current time
   * on the loaded metadata and shows it. Any error hides the spinner and shows version_load_error.
   */
  private fun loadVersions() {
    progressVersions.visibility = View.VISIBLE

    App.instance.contentUpdater.fetchManifest(true)
      .flatMap(Function { versionManifest ->
        // Reload the installed set before the manifest is shown
        installedSet = QuestionCache.fetchCurrentSet().blockingGet()
        Single.just(versionManifest)
      })
      .autoDisposeWithActivity(this)
      .subscribe({ versionManifest ->
        this.versionManifest = versionManifest

        progressVersions.visibility = View.GONE
        with(this.installedSet!!) {
          val installedVersion = this.version
          if (versionManifest.versions.isNullOrEmpty()) {
            textVersions.visibility = View.VISIBLE
            textVersions.setText(R.string.versions_empty)
          } else {
            adapterVersions.updateVersions(installedVersion, versionManifest.versions!!)
          }
        }

        // The check date is set on the loaded metadata object and then displayed.
        installedSet!!.lastVersionCheckDate = Date()
        showLastChecked(installedSet!!)
      }, { error: Throwable ->
        Timber.e(error)
        progressVersions.visibility = View.GONE
        textVersions.visibility = View.VISIBLE
        textVersions.setText(R.string.version_load_error)
      })
  }

  /**
   * On success it opens AuthActivity with the task cleared and finishes this activity, so Back
   * cannot return to settings. On failure the user stays here with a message.
   */
  private fun logout() {
    val loadingDialog = DialogFactory.showLoading(this, getString(R.string.logging_out), false)
    SocialAccountManager.logOut()
      .autoDisposeWithActivity(this)
      .subscribe({
        loadingDialog.dismiss()
        val intent = AuthActivity.createIntent(this, "sign up deferred")
        intent.clearTask()
        startActivity(intent)
        finish()
      }, { error ->
        loadingDialog.dismiss()
        Timber.e(error, "Failed to log out")
        Snackbar.make(root, "Unable to log out", Snackbar.LENGTH_LONG).show()
      })
  }

  private fun pickScheduledExamDate() {
    // Both callbacks redraw the settings, so the screen reflects whatever the picker left in the
    // profile.
    DialogFactory.showExamDatePicker(this, supportFragmentManager, profile,
        { showSettings() },
        { showSettings() })
  }

  /**
   * Seeds the picker with the stored time copied into a fresh Calendar, and false makes it a
   * 12-hour picker. The chosen hour and minute become millis through DateFormatters.toTimeMillis,
   * which are saved, cached and rescheduled. When the frequency is 0 it is set to 1 through
   * saveReminderFrequency, which caches and reschedules a second time.
   */
  private fun pickStudyNotificationTime() {
    val notificationTime = profile.studyNotificationTime
    val prevCalendar = DateFormatters.toCalendar(notificationTime)
    val calendar = Calendar.getInstance()
    calendar.time = prevCalendar.time

    TimePickerDialog(this, { _, hourOfDay, minute ->
      val timeInMillis = DateFormatters.toTimeMillis(hourOfDay, minute)

      profile.studyNotificationTime = timeInMillis
      AccountManager.cacheAppMetadata(profile)
      NotificationHelper.scheduleNotifications(profile)
      if (profile.studyTimeFrequency == 0) {
        saveReminderFrequency(1)
      }
      showSettings()
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
  }

  private fun resetProgress() {
    // Checks connectivity before showing any dialog, and returns early with a message when
    // offline.
    if (!ConnectivityChecker.isConnected(this)) {
      snackbar("You must be connected to the internet to reset progress", Snackbar.LENGTH_LONG)
      return
    }

    val loadingDialog = DialogFactory.showLoading(this, "Wiping data...", false)
    // The reset goes through syncManager.uploadUserData under a non-cancellable loading dialog.
    // Success and failure each dismiss the dialog and report to the user.
    syncManager.uploadUserData()
        .autoDisposeWithActivity(this)
        .subscribe({
          loadingDialog.dismiss()
          Snackbar.make(root, "Progress reset", Snackbar.LENGTH_SHORT).show()
        }, { error ->
          Timber.e(error)
          loadingDialog.dismiss()
          snackbar("Unable to reset progress. Please assure you have a working internet connection", Snackbar.LENGTH_LONG)
        })
  }

  companion object {

    /**
     * Built once with the default locale when the class initializes, and shared by every instance.
     */
    private val dateFormat = DateFormat
        .getDateInstance(DateFormat.LONG)

    private val timeFormat = DateFormat
        .getTimeInstance(DateFormat.SHORT)

    /**
     * The two request codes tell onActivityResult which child screen is returning.
     */
    private const val REQUEST_CODE_EDIT_STUDY_REMINDER_FREQUENCY = 1

    private const val REQUEST_CODE_MODIFY_PROFILE = 2

    fun createIntent(context: Context): Intent {
      return Intent(context, SettingsActivity::class.java)
    }
  }
}
