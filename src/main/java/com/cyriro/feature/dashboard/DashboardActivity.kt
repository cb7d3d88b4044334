/*
 * Runs the dashboard screen: it shows study totals with an animated progress gauge, the exam
 * average, question-of-the-day progress and the scheduled exam date above a swipeable stack of
 * one-off prompt cards. initView wires the views and adapters and registers with the event bus,
 * and onResume then refreshes every figure and rebuilds the cards. Bus events for data, progress,
 * upgrades, account changes and finished QOTDs re-run the matching refreshes. Cards sit in
 * adapterCards, are keyed by id and are changed only under lock. Dismissing or acting on a card
 * sets a flag so that loadCards does not offer it again. offerContentUpdate posts a sticky
 * UpdateInfo, which comes back to onEvent(UpdateInfo) and opens the update dialog.
 */
package com.cyriro.feature.dashboard

import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.aloy.AloyAdapter
import com.commit451.easel.tint
import com.commit451.teleprinter.Teleprinter
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.account.DateFormatters
import com.cyriro.account.EventBusHelper
import com.cyriro.account.NotificationHelper
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.account.StreakCalculator
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.ExamMetadataCache
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.User
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.base.DrawerActivity
import com.cyriro.billing.Tier
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.elevateBasedOnPremium
import com.cyriro.core.hasDoneAllTheQotds
import com.cyriro.core.postStickyOnMainThread
import com.cyriro.core.setTextColorRes
import com.cyriro.core.startActivityWithFadeIn
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.DataChangedEvent
import com.cyriro.event.ProgressEvent
import com.cyriro.event.QotdCompletedEvent
import com.cyriro.event.UpdateInfo
import com.cyriro.event.UpgradedEvent
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.ui.DialogFactory
import com.cyriro.ui.ListDividerDecoration
import com.cyriro.update.UpdateManager
import com.cyriro.viewholder.DashboardCardViewHolder
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_dashboard.*
import link.fls.swipestack.SwipeStack
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class DashboardActivity : DrawerActivity() {

    /**
     * Set once the QOTD card is acted on or swiped away, and it stops loadCards from offering that
     * card again. It survives recreation through the "showed_qotd_cta" key in the saved state, but
     * a fresh launch starts it at false.
     */
    private var showedQotdCta = false
    /**
     * Adapter for the metrics list, built in initView. Anything that touches it before then
     * throws, because the property is lateinit.
     */
    private lateinit var adapter: DashboardAdapter
    /**
     * Backs swipeStack, so item indexes match swipeStack.currentPosition until resetStack drops
     * the cards already swiped away.
     */
    private lateinit var adapterCards: AloyAdapter<DashboardCard, DashboardCardViewHolder>

    /**
     * Shows the exam metadata's app name in textAppName, and only logs a failure, which leaves the
     * previous text in place.
     */
    private fun loadExamMetadata(){
        ExamMetadataCache.fetchMetadata()
                .autoDisposeWithActivity(this)
                .subscribe({ examMetadata ->
                    Timber.d("Loaded exam metadata. App name " + examMetadata.nativeAppName)
                    textAppName.text = examMetadata.nativeAppName
                }, { Timber.e(it) })
    }

    /**
     * defer delays loadExams until subscription, and blockingGet then blocks whichever thread
     * subscribes. The result counts only the exams with isPremium set, so 20 exams with 9 premium
     * yields 9. Each call loads the exams again.
     */
    private fun premiumExamCount(): Single<Int> {
        return Single.defer {
            Single.just(ExamRepository.loadExams().blockingGet().count { it.isPremium })
        }
    }

    /**
     * Shared by ProgressEvent and UpgradedEvent. It switches the metrics adapter to premium, hides
     * the free-tier QOTD counter, re-tints the buttons and shows the card stack with the practice
     * nav item selected.
     */
    private fun onProgressChanged() {
        adapter.setShowPremium(true)
        refreshMetrics()
        textQotdRemaining.visibility = View.GONE
        updateButtons()
        showCards(hideSoftKeyboard = true, selectedNavItem = R.id.nav_practice)
    }

    /**
     * Reached only from maybeShowReminder. Enabling sets the QOTD notification flag on the profile
     * before the confirmation dialog opens.
     */
    private fun showQotdReminderDialog() {
        MaterialDialog.Builder(this)
                .title("Question of the Day Reminders")
                .content("Never miss your studies. Enable notifications to get a new QOTD each day.")
                .positiveText(R.string.enable)
                .negativeText(R.string.cancel)
                .onPositive({ _, _ ->
                    NotificationHelper.setQotdEnabled(profile, true)
                    // The toast appears only from the confirmation dialog's callback, so it
                    // follows the enable step.
                    DialogFactory.showQotdRemindersEnabled(this@DashboardActivity, profile, {
                        this@DashboardActivity.toast("QOTD reminders enabled")
                    })
                }).show()
    }


    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_dashboard, container, false)
    }

    /**
     * The order matters. The saved flag is restored first, then the views, listeners, card stack
     * and metrics adapter are built, and bus registration comes last. A sticky UpdateInfo
     * delivered at registration, or a later event that calls onProgressChanged, therefore finds
     * everything initialised.
     */
    override fun initView(root: View, savedInstanceState: Bundle?) {
        super.initView(root, savedInstanceState)

        // A non-null bundle means the activity is being recreated, so the dashboard-viewed event
        // is tracked only on first creation.
        if (savedInstanceState != null) {
            showedQotdCta = savedInstanceState.getBoolean("showed_qotd_cta")
        } else {
            AnalyticsTracker.trackDashboardViewed()
        }

        toolbar.setTitle(R.string.nav_dashboard)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener { openDrawer() }
        toolbar.elevateBasedOnPremium()

        swipeRefreshLayout.setOnRefreshListener {
            refreshMetrics()
        }

        // Both callbacks given to the picker refresh the label, so it shows
        // profile.scheduledExamDate however the picker closes.
        rootDaysUntilExam.setOnClickListener {
            DialogFactory.showExamDatePicker(this, supportFragmentManager, profile, {
                updateDaysUntilExam()
            }, {
                updateDaysUntilExam()
            })
        }

        rootQotdCount.setOnClickListener {
            startActivity(QuestionOfTheDayHistoryActivity.createIntent(this))
        }

        buttonPracticeExam.setOnClickListener { openLoadExam() }
        buttonCustomExam.setOnClickListener { startActivity(PracticeActivity.createIntent(this)) }

        // The click handlers read swipeStack.currentPosition when tapped rather than a bound
        // position, because only the top card can be touched. The close button records the card as
        // dismissed before animating it off.
        adapterCards = AloyAdapter(
                { group: ViewGroup, _: Int ->
                    DashboardCardViewHolder.create(group).apply {
                        itemView.setOnClickListener {
                            onCardAction(swipeStack.currentPosition)
                        }
                        buttonCloseCard.setOnClickListener {
                            onCardSwiped(swipeStack.currentPosition)
                            swipeStack.swipeTopViewToLeft()
                        }
                    }
                },
                { viewHolder, _, card -> viewHolder.bindCard(card) }
        )
        swipeStack.setAdapter(adapterCards)
        // Either swipe direction counts as a dismissal, and an empty stack needs no handling.
        swipeStack.setListener(object: SwipeStack.SwipeStackListener{
            override fun onStackEmpty() {
            }

            override fun onViewSwipedToLeft(position: Int) {
                onCardSwiped(position)
            }

            override fun onViewSwipedToRight(position: Int) {
                onCardSwiped(position)
            }
        })

        updateButtons()

        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false

        val settings = App.instance.settings
        // Premium is shown on a paid tier, an unlocked purchase or an active trial. This is only
        // the starting value, since onProgressChanged later forces it to true.
        val hasPremium = PremiumManager.tier !== Tier.FREE || settings.isPremiumUnlocked || settings.isTrialActive
        adapter = DashboardAdapter(hasPremium, object : DashboardAdapter.Listener {
            override fun onUnlockMoreClicked() {
                val intent = UnlockMoreActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            override fun onExamHistoryClicked() {
                val intent = ExamHistoryActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            override fun onQotdHistoryClicked() {
                val intent = QuestionOfTheDayHistoryActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })
        list.adapter = adapter
        list.addItemDecoration(ListDividerDecoration(this))

        // One-shot prompt: the preference is cleared right after launch, so PassExamActivity opens
        // only once per set flag.
        if (App.instance.preferences.shouldPromptPassFail) {
            startActivityWithFadeIn(PassExamActivity.createIntent(this))
            App.instance.preferences.shouldPromptPassFail = false
        }
        EventBusHelper.register(this)

        loadExamMetadata()
    }

    /**
     * Unregistering before super stops bus events from reaching views that are being torn down.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Any data change reloads the metrics.
     */
    @Subscribe
    fun onEvent(event: DataChangedEvent) {
        refreshMetrics()
    }

    @Subscribe
    fun onEvent(event: ProgressEvent) {
        onProgressChanged()
    }

    @Subscribe
    fun onEvent(event: UpgradedEvent) {
        onProgressChanged()
    }

    @Subscribe
    fun onEvent(event: QotdCompletedEvent) {
        // The finished QOTD removes its card if it is present and refreshes both QOTD counters.
        removeCard("qotd")
        updateQotdProgress(profile)
    }

    // Keeps the update dialog from being shown more than once at a time
    private var handlingUpdate = false

    /**
     * The sticky event is removed at once, so a later registration, for example after recreation,
     * does not deliver it again. A version already asked about returns early and clears
     * handlingUpdate. Otherwise the positive, negative and cancel paths each record the version as
     * asked and clear handlingUpdate, which lets the next update through.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: UpdateInfo) {
        if (handlingUpdate) {
            return
        }
        handlingUpdate = true
        EventBus.getDefault().removeStickyEvent(event)
        // A null version string throws at this point, before any dialog is shown.
        val versionName = event.version.version!!
        if (dataStore.hasAskedAboutMajorVersion(versionName)) {
            Timber.d("Found later version, but already asked the user about it")
            handlingUpdate = false
            return
        }

        // The title falls back to the version string and the message to the generic text. A name
        // "Fall" with an empty message gives "Fall\n" followed by the generic message.
        var title = event.version.name

        if (TextUtils.isEmpty(title)) {
            title = event.version.version
        }
        var message = event.version.message
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.generic_update_message)
        }
        message = title + "\n" + message
        MaterialDialog.Builder(this)
                .title(getString(R.string.update_title))
                .content(message!!)
                .positiveText(getString(R.string.update_positive))
                .onPositive({ _, _ ->
                    App.instance.preferences.setHasAskedAboutMajorVersion(versionName, true)
                    val intent = RemoteContentUpdateActivity.newIntent(this@DashboardActivity, event.manifest, event.version)
                    val options = ActivityOptions.makeCustomAnimation(this@DashboardActivity, R.anim.fade_in, R.anim.fade_out)
                    this@DashboardActivity.startActivity(intent, options.toBundle())
                    handlingUpdate = false
                })
                .negativeText(R.string.no_thanks)
                .onNegative({ _, _ ->
                    App.instance.preferences.setHasAskedAboutMajorVersion(versionName, true)
                    Snackbar.make(root, "You can update your version later in Settings", Snackbar.LENGTH_LONG).show()
                    handlingUpdate = false
                })
                .cancelListener(DialogInterface.OnCancelListener {
                    App.instance.preferences.setHasAskedAboutMajorVersion(versionName, true)
                    Snackbar.make(root, "You can update your version later in Settings", Snackbar.LENGTH_LONG).show()
                    handlingUpdate = false
                }).show()
    }

    @Subscribe
    fun onEvent(event: AccountChangedEvent) {
        refreshMetrics()
    }

    /**
     * Serialises the checks and edits of adapterCards in showCard and removeCard.
     */
    private val lock = Any()

    /**
     * A card whose id is already listed is ignored, so repeated loadCards runs never duplicate it.
     * When the stack is already laid out it is reset so the new card can appear. Before layout the
     * card is only added.
     */
    private fun showCard(card: DashboardCard){
        synchronized(lock){
            if (!adapterCards.items.any { it.id == card.id }) {
                adapterCards.add(card)
                if (swipeStack.isLaidOut) {
                    resetStack()
                }
            }
        }
    }

    private fun setExamAverage(scorePercentage: Int) {
        Timber.d("Exam average: $scorePercentage")
        adapter.setExamAverage(scorePercentage)
    }

    /**
     * Counts are clamped to the total. For example, 120 correct and 340 answered out of 300 show
     * 120 correct, 300 attempted and 0 remaining, with the gauge full. With 150 answered, 150
     * remain and the gauge scales to 0.5. A total of 0 shows zeros and scale 0, which avoids
     * dividing by zero.
     */
    private fun updateDashboardStats(correctAnswerCount: Int, questionsAnsweredCount: Int, totalQuestionCount: Int) {
        Timber.d("Total questions: %d", totalQuestionCount)

        val correct = Math.min(correctAnswerCount, totalQuestionCount)
        val attempted = Math.min(questionsAnsweredCount, totalQuestionCount)
        val total = totalQuestionCount.toFloat()

        val correctCount = if (correct.toFloat() >= total) total else correct.toFloat()
        val answeredCount = if (attempted.toFloat() >= total) total else attempted.toFloat()

        textCorrect.text = correctCount.toInt().toString()
        textAttempted.text = answeredCount.toInt().toString()
        textRemaining.text = (total - answeredCount).toInt().toString()

        val gauge: View = totalQuestionsGauge
        val observer = gauge.viewTreeObserver
        // The gauge animates at its next draw, when it has been measured. The listener removes
        // itself first so it runs once, using the gauge's current observer if the captured one is
        // no longer alive.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                } else {
                    gauge.viewTreeObserver.removeOnPreDrawListener(this)
                }
                // The gauge fills the share of the questions answered so far
                gauge.pivotX = 0f
                // pivotX 0 makes the gauge grow from its left edge.
                gauge.animate().scaleX(if (total > 0) answeredCount / total else 0f).start()
                return true
            }
        })
    }

    /**
     * Paid tiers hide the remaining-QOTD text. Free tiers show either the all-complete text or the
     * attempted count capped at qotdCount, so 7 attempted with a count of 5 formats as 5 and 5.
     * textQotdTotal always shows the uncapped attempted count.
     */
    private fun updateQotdProgress(profile: UserAppMetadata) {
        if (PremiumManager.tier !== Tier.FREE) {
            textQotdRemaining.visibility = View.GONE
        } else {
            if (profile.hasDoneAllTheQotds(settings)) {
                textQotdRemaining.setText(R.string.qotd_all_complete)
                textQotdRemaining.setTextColorRes(R.color.primary)
            } else {
                val qotdProgress = String.format(getString(R.string.qotd_progress), Math.min(profile.attemptedQotDAnswers, App.instance.settings.qotdCount), App.instance.settings.qotdCount)
                textQotdRemaining.visibility = View.VISIBLE
                textQotdRemaining.text = qotdProgress
            }
        }
        textQotdTotal.text = "${profile.attemptedQotDAnswers}"
    }

    private fun showCard(id: String, title: String, message: String, actionLabel: String) {
        showCard(DashboardCard(id, title, message, actionLabel))
    }

    /**
     * resetStack runs first, so the swiped-away cards are dropped and the stack restarts before
     * the named card is removed. An unknown id changes nothing.
     */
    private fun removeCard(id: String){
        synchronized(lock){
            val card = adapterCards.items.firstOrNull { it.id == id }
            if (card != null){
                resetStack()
                adapterCards.remove(card)
            }
        }
    }

    // Starts the stack over without the cards already swiped away
    private fun resetStack() {
        // take copies the first currentPosition items into a new list, so removing them from the
        // adapter does not disturb the loop. At position 2 the first two cards are removed.
        adapterCards.items.take(swipeStack.currentPosition).forEach { adapterCards.remove(it) }
        swipeStack.resetStack()
    }

    /**
     * Returns null when the index is past the end, for example on an empty stack. The when blocks
     * below then match no id.
     */
    private fun findCardAt(index: Int): DashboardCard? {
        return adapterCards.items.elementAtOrNull(index)
    }

    /**
     * Each id records its card as handled and, except for "reset", opens its screen. The top card
     * is then swiped away, and a null or unknown id only does that swipe.
     */
    private fun onCardAction(currentPosition: Int) {
        val card = findCardAt(currentPosition)
        when(card?.id){
            "intro" -> {
                profile.shouldShowFirstLaunchMessage = false
                AccountManager.cacheAppMetadata(profile)
                openLoadExam()
            }
            "qotd" -> {
                openQotd()
                showedQotdCta = true
            }
            "exam_builder" -> {
                dataStore.showedExamBuilderCard = true
                startActivity(PracticeActivity.createIntent(this))
            }
            "reset" -> {
                dataStore.showedResetProgressCard = true
            }
            "tutors" -> {
                dataStore.showedTutorCard = true
                startActivity(WyzantTutorActivity.createIntent(this))
            }
            "create_account" -> {
                dataStore.setShowCreateAccountCard(false)
                startActivity(AuthActivity.createIntent(this, "sign up deferred"))
            }
            "exam_readiness" -> {
                dataStore.showedExamReadinessCard = true
                startActivity(ExamReadinessActivity.createIntent(this))
            }
        }
        swipeStack.swipeTopViewToLeft()
    }

    /**
     * Records the dismissal with the same flags as onCardAction but opens no screen. "intro" is
     * saved through the cached profile, "qotd" only in showedQotdCta, and the others in dataStore.
     */
    private fun onCardSwiped(currentPosition: Int) {
        val card = findCardAt(currentPosition)
        when(card?.id){
            "intro" -> {
                profile.shouldShowFirstLaunchMessage = false
                AccountManager.cacheAppMetadata(profile)
            }
            "qotd" -> {
                showedQotdCta = true
            }
            "exam_builder" -> {
                dataStore.showedExamBuilderCard = true
            }
            "reset" -> {
                dataStore.showedResetProgressCard = true
            }
            "tutors" -> {
                dataStore.showedTutorCard = true
            }
            "create_account" -> {
                dataStore.setShowCreateAccountCard(false)
            }
            "exam_readiness" -> {
                dataStore.showedExamReadinessCard = true
            }
        }
    }

    /**
     * Free tier hides the custom exam button. Paid tiers show it tinted primary and tint the
     * practice button slate. The free path resets no tint.
     */
    private fun updateButtons() {
        val tier = PremiumManager.tier
        buttonCustomExam.visibility = if (tier === Tier.FREE) View.GONE else View.VISIBLE
        if (tier !== Tier.FREE) {
            buttonCustomExam.tint(ContextCompat.getColor(this, R.color.primary))
            buttonPracticeExam.tint(ContextCompat.getColor(this, R.color.slate))
        }
    }

    /**
     * With a date set, the label shows the formatted date at the exam-history text size. Without
     * one it shows the tap-to-set prompt at the default size.
     */
    private fun updateDaysUntilExam() {
        val scheduledExamDate = profile.scheduledExamDate
        if (scheduledExamDate != null) {
            textDaysUntilExam.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_exam_history_card).toFloat())
            textDaysUntilExam.text = "${DateFormatters.formatDate(scheduledExamDate)}"
            textDaysUntilExam.setTextColorRes(R.color.booger)
        } else {
            textDaysUntilExam.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_default).toFloat())
            textDaysUntilExam.setText(R.string.tap_to_set)
            textDaysUntilExam.setTextColorRes(R.color.primary)
        }
    }

    /**
     * defer runs the blocking lookups only at subscription. When UpdateManager finds a newer
     * version than the current question set, a sticky UpdateInfo is posted on the main thread and
     * reaches onEvent(UpdateInfo), even for a subscriber that registers later. Failures are only
     * logged.
     */
    private fun offerContentUpdate() {
        Completable.defer {
            // Offers a newer content release when the manifest has one
            val currentVersion = QuestionCache.fetchCurrentSet().blockingGet().version
            val manifest = App.instance.contentUpdater.fetchManifest().blockingGet()
            val version = UpdateManager.findLatestVersion(currentVersion, manifest.versions)
            if (version != null) {
                EventBus.getDefault().postStickyOnMainThread(UpdateInfo(manifest, version))
            }
            Completable.complete()
        }.autoDisposeWithActivity(this)
                .subscribe({ }, { Timber.e(it) })
    }

    /**
     * Makes the card stack visible and marks the given nav item through setActionViewVisible,
     * optionally hiding the keyboard first.
     */
    private fun showCards(hideSoftKeyboard: Boolean, selectedNavItem: Int) {
        if (hideSoftKeyboard) {
            Teleprinter(this).hideKeyboard()
        }
        swipeStack.visibility = View.VISIBLE
        setActionViewVisible(true, selectedNavItem)
    }

    private fun maybeShowReminder() {
        // Fires only at exactly one attempted QOTD, when the dialog has not been shown and the
        // profile's isQuestionsOfTheDay is off. The preference is set first, so the dialog appears
        // at most once.
        if (profile.attemptedQotDAnswers == 1 && !App.instance.preferences.showedQotdDialog && !profile.isQuestionsOfTheDay) {
            App.instance.preferences.showedQotdDialog = true
            showQotdReminderDialog()
        }
    }

    private fun openLoadExam() {
        startActivityWithFadeIn(LoadExamActivity.createIntent(this))
    }

    private fun openQotd() {
        startActivity(PracticeActivity.createIntent(this, false, true))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Runs on every resume and relies on showCard ignoring duplicate ids. QOTD needs no prompt
     * this session, no active streak and unfinished QOTDs. "intro" is added or removed according
     * to its flag. Only the SUBSCRIPTION, ULTIMATE and CLASSIC tiers get the builder, reset, tutor
     * and readiness cards. Ten premium exams, for example, give the readiness card (8 or more) but
     * not the tutor card (15 or more).
     */
    private fun loadCards() {
        if (!showedQotdCta && !StreakCalculator.isStreakActive(profile) && !profile.hasDoneAllTheQotds(settings)){
            val title = getString(R.string.qotd_question_ready)
            val message = getString(R.string.qotd_cta)
            val action = getString(R.string.answer_qotd)
            showCard("qotd", title, message, action)
        }
        if (profile.shouldShowFirstLaunchMessage){
            val title = getString(R.string.dashboard_intro_title)
            val message = getString(R.string.dashboard_intro_message)
            val action = getString(R.string.take_practice_exam)
            showCard("intro", title, message, action)
        } else {
            removeCard("intro")
        }
        if (dataStore.shouldPromptCreateAccount && user.loginProvider == User.LoginProvider.NONE) {
            val title = getString(R.string.card_create_account_title)
            val message = getString(R.string.auth_description)
            val action = getString(R.string.create_account)
            showCard("create_account", title, message, action)
        }
        val tier = PremiumManager.tier
        if (tier === Tier.SUBSCRIPTION || tier === Tier.ULTIMATE || tier === Tier.CLASSIC) {
            if (!dataStore.showedExamBuilderCard){
                val title = getString(R.string.card_exam_builder_title)
                val message = getString(R.string.card_exam_builder_message)
                val action = getString(R.string.show_me)
                showCard("exam_builder", title, message, action)
            }
            if (!dataStore.showedResetProgressCard){
                // Video questions count toward the everything-answered check only on the ULTIMATE
                // and SUBSCRIPTION tiers.
                val includeVideo = tier === Tier.ULTIMATE || tier === Tier.SUBSCRIPTION
                QuestionMetricsCache.hasAnsweredAll(true, true, includeVideo).autoDisposeWithActivity(this)
                        .subscribe({ shouldReset ->
                            if (shouldReset) {
                                val title = getString(R.string.reset_progress_title)
                                val message = getString(R.string.reset_progress_message)
                                val action = getString(R.string.understood)
                                val card = DashboardCard("reset", title, message, action)
                                showCard(card)
                                // Besides the reset card, this flags the new reset setting and
                                // highlights the settings nav item.
                                dataStore.showNewResetSetting = true
                                showCards(hideSoftKeyboard = true, selectedNavItem = R.id.nav_settings)
                            }
                        }, { Timber.e(it) })
            }

            if (!dataStore.showedTutorCard){
                premiumExamCount().autoDisposeWithActivity(this).subscribe({ level ->
                    if (level >= 15){
                        val title = getString(R.string.card_tutors_title)
                        val message = getString(R.string.card_tutors_message)
                        val action = getString(R.string.explore_tutors)
                        showCard("tutors", title, message, action)
                    }
                }, { Timber.e(it) })
            }
            
            if (!dataStore.showedExamReadinessCard){
                premiumExamCount().autoDisposeWithActivity(this).subscribe({ level ->
                    if (level >= 8){
                        val title = getString(R.string.card_exam_readiness_title)
                        val message = getString(R.string.card_exam_readiness_message)
                        val action = getString(R.string.browse_exam_readiness)
                        showCard("exam_readiness", title, message, action)
                        // Marks exam readiness as new in the nav and selects its item.
                        dataStore.showExamReadinessNewInNav = true
                        showCards(hideSoftKeyboard = true, selectedNavItem = R.id.nav_exam_readiness)
                    }
                }, { Timber.e(it) })
            }
        }
    }

    /**
     * The refresh spinner is cleared on both success and error, so a failed load never leaves it
     * spinning.
     */
    private fun refreshMetrics() {
        swipeRefreshLayout.isRefreshing = true
        QuestionMetricsCache.getExamMetrics()
                .autoDisposeWithActivity(this)
                .subscribe({ dashboardMetrics ->
                    swipeRefreshLayout.isRefreshing = false
                    val scorePercentage = dashboardMetrics.averageExamScorePercentage
                    setExamAverage(scorePercentage)
                    updateDashboardStats(
                            dashboardMetrics.correctAnswersCount,
                            dashboardMetrics.attemptedQuestionsCount,
                            dashboardMetrics.totalQuestionsCount
                    )
                }, { error ->
                    swipeRefreshLayout.isRefreshing = false
                    Timber.e(error)
                })
    }

    /**
     * Each resume refreshes the exam date, QOTD counters and metrics, may show the reminder,
     * checks for content updates and rebuilds the cards.
     */
    override fun onResume() {
        super.onResume()
        updateDaysUntilExam()
        updateQotdProgress(profile)
        refreshMetrics()
        maybeShowReminder()
        offerContentUpdate()
        loadCards()
    }

    /**
     * The id is the key used both for duplicate checks and for the per-card handling in
     * onCardAction and onCardSwiped.
     */
    class DashboardCard(val id: String, val title: String, val text: String, val actionText: String)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        /**
         * Saves the QOTD flag that initView reads back on recreation.
         */
        outState.putBoolean("showed_qotd_cta", showedQotdCta)
    }

    companion object {

        fun createIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }
    }
}
