/*
 * Developer debug screen that binds each button to a maintenance or test action: forcing the
 * profile's content version, generating and auto-grading an exam, dumping question metrics,
 * syncing, browsing and importing content versions, saving a question-of-the-day answer for a
 * picked date, editing the license expiration date and dropping the current user. On start,
 * initView runs one deferred Completable that fills the nullable fields below from the caches and
 * repositories, then renders them through showStats. Every action subscribes with
 * autoDisposeWithActivity and sends failures to showError. Actions that call showProgress also
 * call hideProgress in both their success and error handlers.
 */
package com.cyriro.debug

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.account.DateFormatters
import com.cyriro.account.StreakCalculator
import com.cyriro.account.SubscriptionManager
import com.cyriro.analytics2.SyncAfterExamJob
import com.cyriro.base.BaseActivity
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.Question
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.AnswerRepository
import com.cyriro.data.store.Exam
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetrics
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.QuestionsMetadata
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.ui.DialogFactory
import com.cyriro.event.DataChangedEvent
import com.cyriro.exam.ExamConfig
import com.cyriro.exam.ExamDisplayConfig
import com.cyriro.feature.exam.ExamActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.feature.profile.PremiumPathFragment
import com.cyriro.feature.upgrade.PremiumPath
import com.cyriro.feature.upgrade.UpgradeMode
import com.cyriro.model.ExamQuestions
import com.cyriro.update.Version
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import java.util.Calendar
import java.util.Random
import java.util.concurrent.Callable
import kotlinx.android.synthetic.main.activity_debug.*
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * The fields hold the data loaded once in initView and read only by showStats, so they stay null
 * until that load finishes.
 */
class DebugActivity : BaseActivity() {

    private var metrics : Collection<QuestionMetrics>? = null
    private var remoteMetrics : List<QuestionMetrics>? = null
    private var localQuestions : QuestionsMetadata? = null
    private var questionValues : Collection<Question>? = null
    private var exams : List<Exam>? = null
    /**
     * Together with qotdAnswerRecords, this holds one partition of the same loaded record list, so
     * their sizes always add up to the total record count.
     */
    private var examAnswerRecords: List<AnswerRecord>? = null
    private var qotdAnswerRecords: List<AnswerRecord>? = null
    private var userAppMetadata: UserAppMetadata? = null
    /**
     * Holds only the most recently shown dialog, because showProgress overwrites it. If two
     * actions overlap, hideProgress dismisses only the newer dialog.
     */
    private var progressDialog : MaterialDialog? = null

    override fun createRootView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_debug, parent, false)
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        toolbar.title = "Here Be Dragons"
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        buttonDoSomething.setOnClickListener { setRemoteContentVersion() }
        buttonTakeExam.setOnClickListener { takeExam() }
        buttonTakeExamWithPictures.setOnClickListener { takeExamWithPictures() }
        buttonLogMetrics.setOnClickListener { logMetrics() }
        buttonCheckForUpdateInBackground.setOnClickListener { checkForContentUpdate() }
        buttonSync.setOnClickListener { syncContent() }
        buttonShowAllVersions.setOnClickListener { showAllVersions() }
        buttonAddQotd.setOnClickListener { showDatePicker() }
        buttonClearMemoryCache.setOnClickListener { clearCache() }
        buttonClearUser.setOnClickListener { clearUser() }
        buttonShowBridge.setOnClickListener(ButtonClick)
        buttonPremiumPath.setOnClickListener {
            // The itemsCallback index `which` maps back into this same list, so the dialog items
            // and the lookup must share one order.
            val paths = listOf(PremiumPath.Ultimate, PremiumPath.Classic, PremiumPath.Free)
            val builder = MaterialDialog.Builder(this)
            builder.title("Choose path to display")
            builder.items(paths)
            builder.itemsCallback { _, _, which, _ ->
                PremiumPathFragment.newInstance(paths[which], UpgradeMode.UPGRADE).show(supportFragmentManager, "path")
            }
            builder.show()
        }

        buttonLicenseExpiration.setOnClickListener {
            val cal  = Calendar.getInstance()
            // The picker opens on the current expiration date when the profile has one, and
            // otherwise on today.
            profile.licenseExpirationDate?.let { cal.time = it }
            DialogFactory.showDatePicker(supportFragmentManager, cal, this) { year, month, day ->
                val selectedCal = Calendar.getInstance()
                // set(year, month, day) changes only the date fields, so the stored expiration
                // keeps the time of day from getInstance.
                selectedCal.set(year, month, day)
                profile.licenseExpirationDate = selectedCal.time
                // The change is only cached locally, and the snackbar tells the user that a
                // relaunch is needed.
                AccountManager.cacheAppMetadata(profile)
                snackbar("License expiration date set to ${DateFormatters.displayFormat().format(selectedCal.time)}. Relaunch the app for things to take effect", Snackbar.LENGTH_LONG)
            }
        }

        buttonOnboarding.setOnClickListener { startActivity(OnboardingCreateAccountActivity.createIntent(this)) }


        // defer postpones every blockingGet until subscription. Any error other than the remote
        // fetch aborts the block, which sends it to showError and skips showStats.
        Completable.defer(Callable<CompletableSource> {
            metrics = QuestionMetricsCache.loadCachedMetrics().blockingGet().values
            questionValues = QuestionCache.allQuestions.blockingGet().values
            // The cloud metrics fetch is the only step allowed to fail. Its error is logged,
            // remoteMetrics stays null, and the other loads still run.
            try {
                remoteMetrics = QuestionMetricsCache.fetchCloudMetrics().blockingGet()
            } catch (error: Exception) {
                Timber.e(error)
            }
            localQuestions = QuestionCache.fetchCurrentSet().blockingGet()
            exams = ExamRepository.loadExams().blockingGet()

            val answerRecords = AnswerRepository.loadRecords().blockingGet()
            // The flag splits the records into two lists. For example, 10 records of which 3 are
            // question-of-the-day answers become 7 exam records and 3 QOTD records.
            examAnswerRecords = answerRecords.filter { !it.isQotDAnswer }
            qotdAnswerRecords = answerRecords.filter { it.isQotDAnswer }

            // orNull leaves userAppMetadata null when the fetch result is absent, and showStats
            // then prints "null" for the content version.
            userAppMetadata = AccountManager.fetchAppMetadataResult(user).blockingGet().orNull()

            Completable.complete()
        }).autoDisposeWithActivity(this).subscribe(
                {
                    showStats()
                },
                {
                    showError(it)
                }
        )


        // This runs on its own subscription, independent of the stats load above, and its errors
        // also go to showError.
        Single.defer(FetchMetadata).autoDisposeWithActivity(this)
                .subscribe(LogMetadataCount, {
                    showError(it)
                })

    }

    private fun takeExamWithPictures() {
        // The success value is destructured into exam and questions, which are passed straight to
        // ExamActivity.
        Single.defer(ImageQuestionsExam).autoDisposeWithActivity(this).subscribe({ (exam, questions) ->
            startActivity(ExamActivity.createIntent(this, exam, questions, ExamDisplayConfig.create(0, true), false))
        }, { showError(it) })
    }

    @SuppressLint("SetTextI18n")
    private fun showStats() {
        // Concatenating a nullable value into a Kotlin String prints "null", so fields that have
        // not loaded or failed to load show as "null" rather than throwing.
        var message = "User ID: " + user.objectId + "\n"
        message += "User App Metadata ID: " + profile.objectId + "\n"
        message += "Local Questions Version: " + localQuestions?.version + '\n'
        message += "Number of questions: " + localQuestions?.numberOfQuestions + '\n'
        message += "Number of knowledge areas: " + localQuestions?.knowledgeAreas?.size + '\n'
        message += "Metrics: " + metrics?.size + '\n'
        message += "Remote Metrics: " + remoteMetrics?.size + '\n'
        message += "Exams: " + exams?.size + '\n'
        message += "Exam answer records: " + examAnswerRecords?.size + '\n'
        message += "QOTD answer records: " + qotdAnswerRecords?.size + '\n'
        message += "User App Metadata content version: " + userAppMetadata?.currentContentVersion

        textStuff.text = message
    }

    private fun setRemoteContentVersion() {
        // The version string is fixed, so every press writes the same value to the profile.
        val version = "100.0.0"
        // Assigning the version and saving the profile both run inside defer, so a failure in
        // save() reaches showError instead of throwing from the click listener.
        Completable.defer(Callable<CompletableSource> {
            profile.currentContentVersion = version
            profile.save()
            Completable.complete()
        }).autoDisposeWithActivity(this).subscribe(
                { snackbar("Remote content version set to " + version) },
                { showError(it) }
        )
    }

    private fun logMetrics() {
        showProgress()
        QuestionMetricsCache.loadCachedMetrics().autoDisposeWithActivity(this).subscribe(
                { metrics ->
                    hideProgress()
                    Timber.d("Got the metrics metrics: " + metrics.size)
                    Toast.makeText(this, "Check logcat for metrics", Toast.LENGTH_SHORT)
                            .show()
                    // Logs one debug line per cached metric with its serial and experience count;
                    // the toast only points the user to logcat.
                    metrics.values.forEach {
                        Timber.d("Metric %s, experience: %d", it.questionSerial, it.experienceCount)
                    }
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }


    private fun checkForContentUpdate() {
        Snackbar.make(
                root,
                "Checking for content in background. Watch LogCat for more",
                Snackbar.LENGTH_SHORT
        ).show()
        // defer delays the checkVersionUpdate call until subscription, and the emitted value is
        // logged as the "Updated" flag.
        Single.defer { App.instance.syncManager.checkVersionUpdate() }.autoDisposeWithActivity(this).subscribe(
                { Timber.d("Content update check done. Updated: %s", it) },
                { showError(it) }
        )
    }

    private fun syncContent() {
        showProgress()
        // The elapsed time is measured from before syncAll is subscribed to the success callback.
        // A start at 1000 ms and a finish at 3500 ms reports "Sync took 2500ms".
        val time = System.currentTimeMillis()
        App.instance.syncManager.syncAll().autoDisposeWithActivity(this).subscribe(
                {
                    hideProgress()
                    val message = "Sync took " + (System.currentTimeMillis() - time) + "ms"
                    Timber.e(message)
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }

    private fun showAllVersions() {
        showProgress()
        App.instance.contentUpdater.fetchManifest(true).autoDisposeWithActivity(this).subscribe(
                {
                    hideProgress()
                    // When the manifest has no version list, the progress dialog is hidden and
                    // nothing else is shown.
                    it.versions?.let { versions ->
                        val builder = MaterialDialog.Builder(this)
                        builder.title("Versions")
                        builder.items(versions)
                        builder.itemsCallback { _, _, which, _ ->
                            showVersionOptions(versions[which])
                        }
                        builder.show()
                    }
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }

    private fun showVersionOptions(version: Version) {
        val options = listOf(
                "Treat As Minor Update",
                "Treat As Major Update",
                "Switch To Version"
        )

        val builder = MaterialDialog.Builder(this)
        builder.title("Choose")
        builder.items(options)
        // `which` indexes the options list above, so the branch order 0, 1 and 2 must match the
        // option labels. The `!!` throws if the chosen Version has no version string.
        builder.itemsCallback { _, _, which, _ ->
            when (which) {
                0 -> minorUpdate(version.version!!)
                1 -> majorUpdate(version.version!!)
                2 -> switchVersion(version.version!!)
            }
        }
        builder.show()
    }

    private fun minorUpdate(version: String) {
        Toast.makeText(this, "Minor upgrade to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        App.instance.contentUpdater.importVersion(version).autoDisposeWithActivity(this).subscribe(
                {
                    hideProgress()
                    Toast.makeText(this, "Minor update to version $version", Toast.LENGTH_SHORT).show()
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }

    private fun majorUpdate(version: String) {
        Toast.makeText(this, "Major update to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        // Mirrors minorUpdate but calls importVersionSafely instead of importVersion; the progress
        // and error handling are identical.
        App.instance.contentUpdater.importVersionSafely(version).autoDisposeWithActivity(this).subscribe(
                {
                    hideProgress()
                    Toast.makeText(this, "Major update to version $version", Toast.LENGTH_SHORT).show()
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }

    private fun switchVersion(version: String) {
        Toast.makeText(this, "Switching to version $version", Toast.LENGTH_SHORT).show()
        showProgress()
        // activateVersion is given the chosen version string directly, and the success toast fires
        // only after the returned stream completes.
        App.instance.contentUpdater.activateVersion(version).autoDisposeWithActivity(this).subscribe(
                {
                    hideProgress()
                    Toast.makeText(this, "Switched to version $version", Toast.LENGTH_SHORT).show()
                },
                {
                    hideProgress()
                    showError(it)
                }
        )
    }

    private fun clearCache() {
        // The snackbar is shown as soon as runSyncTasks returns, without waiting on any result
        // from it.
        App.instance.syncManager.runSyncTasks()
        Snackbar.make(root, "Cache cleared", Snackbar.LENGTH_SHORT).show()
    }

    private fun clearUser() {
        // Both the current user and the cached app metadata are cleared. Later code that reads
        // user or profile on this screen runs against the cleared state.
        AccountManager.setCurrentUser(null)
        AccountManager.appMetadata = null
        Snackbar.make(root, "Set user to null. Hopefully, things will fail gracefully", Snackbar.LENGTH_LONG)
                .show()
    }

    private fun takeExam() {
        showProgress()
        Completable.defer(Callable<CompletableSource> {
            val config = ExamConfig.createDefault()
            // The default config is overridden to 100 questions, and the subscription check is
            // passed through to exam generation.
            config.questionCount = 100
            val examQuestions = ExamRepository.generateExam(config, SubscriptionManager.isUltimate()).blockingGet()
            // Generation, random answering and grading all run in the same deferred block. Only
            // after all three succeed does the handler schedule SyncAfterExamJob and post
            // DataChangedEvent so subscribers reload.
            randomizeAnswers(examQuestions)
            Completable.complete()
        }).autoDisposeWithActivity(this).subscribe({
                    hideProgress()
                    SyncAfterExamJob.schedule()
                    Snackbar.make(root, "Exam taken!", Snackbar.LENGTH_LONG).show()
                    EventBus.getDefault().post(DataChangedEvent())
                }, {
                    hideProgress()
                    showError(it)
                })
    }

    private fun randomizeAnswers(examQuestions: ExamQuestions) {
        val (exam, questions) = examQuestions
        val questionValues = QuestionCache.allQuestions.blockingGet()
        val random = Random()
        questions.forEach {
            // A question id that is missing from the cache throws here, which aborts the block
            // before gradeInProgressExam runs, so nothing is graded and the error goes to
            // showError.
            val question = questionValues[it.questionId] ?: throw NullPointerException()
            // Each answer is a coin flip between the correct answer and the first distractor, so a
            // 100-question exam ends up about half right. This requires every question to have at
            // least one distractor.
            it.answersJson = if (random.nextBoolean()) question.answer else question.distractors[0]
        }
        ExamRepository.gradeInProgressExam(exam, questions, false).blockingGet()
    }

    private fun showDatePicker() {
        val c = Calendar.getInstance()
        // The picker opens on today's date. Calendar.MONTH is zero-based, which matches the month
        // index that DatePickerDialog reports back.
        val dialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val saveCal = Calendar.getInstance()
                    saveCal.set(year, monthOfYear, dayOfMonth)
                    showProgress()
                    // The streak is recalculated only after the simulated answer completes, so it
                    // includes the newly saved date.
                    Completable.defer(SimulateAnswer(saveCal)).autoDisposeWithActivity(this).subscribe({
                                hideProgress()
                                StreakCalculator.recalculate(profile, settings)
                                Snackbar.make(root, "Saved QOTD", Snackbar.LENGTH_SHORT).show()
                            }, {
                                hideProgress()
                                showError(it)
                            })
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    private fun showError(throwable: Throwable) {
        Timber.e(throwable)
        // When the throwable has no message, the toast text ends in "null", and the full stack
        // trace is in the log.
        Toast.makeText(this, "Error, check logcat. " + throwable.message, Toast.LENGTH_LONG).show()
    }

    private fun showProgress() {
        val builder = MaterialDialog.Builder(this)
        builder.title("Doing stuff")
        builder.content("Please wait...")
        // The progress indicator is indeterminate. Because the dialog is cancelable, the user can
        // dismiss it while the work keeps running.
        builder.progress(true, -1)
        builder.cancelable(true)
        progressDialog = builder.show()
    }


    private fun hideProgress() {
        // The safe call makes this a no-op when no dialog has been shown yet.
        progressDialog?.dismiss()
    }
}
