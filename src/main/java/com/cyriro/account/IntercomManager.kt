/*
 * Wraps the Intercom SDK client: start-up with keys read from string resources, event logging,
 * logout, messenger display, unread counts and registration of the signed-in user. At start-up the
 * object registers itself as the unread-count listener and reposts each count on the app's event
 * bus. Every method goes through Intercom.client(), so initialize must run first. registerUser
 * returns a deferred Completable whose attribute building blocks the subscribing thread on several
 * repository loads.
 */
package com.cyriro.account

import android.app.Application
import android.os.Handler
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.account.SubscriptionManager.PremiumManager
import com.cyriro.billing.Tier
import com.cyriro.core.withCustomDateAttribute
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.AnswerRepository
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.User
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.Intercom.Visibility
import io.intercom.android.sdk.UnreadConversationCountListener
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import com.cyriro.event.UnreadCountEvent
import io.reactivex.Completable

object IntercomManager: UnreadConversationCountListener {

    fun initialize(application: Application) {
        Intercom.initialize(application,
            application.getString(R.string.intercom_api_key),
            application.getString(R.string.intercom_app_id))
        // Registering this singleton as the listener is what routes count changes to onCountUpdate
        // below.
        Intercom.client().addUnreadConversationCountListener(this)

    }

    /**
     * The metadata overload is used only when a map is given; a null map logs the bare event name.
     */
    fun logEvent(event: String, metaData: Map<String, *>? = null) {
        if (metaData == null) {
            Intercom.client().logEvent(event)
        } else {
            Intercom.client().logEvent(event, metaData)
        }
    }

    fun logout() {
        Intercom.client().logout()
    }

    /**
     * Deferred, so the user lookup and attribute building happen on each subscription, not when
     * this is called. If there is no current user or no app metadata, nothing is registered and
     * the Completable still completes.
     */
    fun registerUser(): Completable {
        return Completable.defer {
            AccountManager.loadCurrentUser()?.let { user ->
                buildUserAttributes()?.let {
                    // Joins the account objectId and app ID with a hyphen, e.g. objectId abc and
                    // appId 7 give abc-7, so one account gets a separate Intercom identity per
                    // app.
                    val userId = "${user.objectId}-${App.instance.appId}"
                    val registration = Registration.create()
                        .withUserId(userId)
                        .withUserAttributes(it)
                    // Only email-login accounts send an email; social logins register with ID and
                    // attributes alone.
                    if (user.loginProvider == User.LoginProvider.EMAIL) {
                        registration.withEmail(user.email)
                    }
                    Intercom.client().registerIdentifiedUser(registration)
                }
            }

            // Exceptions thrown by the blocking loads in buildUserAttributes never reach this
            // line; inside defer they become an error of the returned Completable.
            Completable.complete()
        }
    }

    /**
     * Called by the SDK with the new count and reposted as UnreadCountEvent for event bus
     * subscribers.
     */
    override fun onCountUpdate(unreadCount: Int) {
        EventBusHelper.post(UnreadCountEvent(unreadCount))
    }

    fun getUnreadCount(): Int {
        return Intercom.client().unreadConversationCount
    }

    fun setLauncherVisibility(visible: Visibility) {
        Intercom.client().setLauncherVisibility(visible)
    }

    fun showMessageComposer() {
        Intercom.client().displayMessageComposer()
    }

    /**
     * Handler() binds to the calling thread's Looper and throws on a thread without one. One
     * second after the help center opens, the launcher is set visible again.
     */
    fun showHelpCenter() {
        Intercom.client().displayHelpCenter()
        Handler().postDelayed({
            setLauncherVisibility(Visibility.VISIBLE)
        }, 1000L)
    }

    /**
     * Returns null when there is no current user or no app metadata, which makes registerUser skip
     * registration. Otherwise it blocks in turn on the exam, answer record, question set and
     * subject metric loads, and on any of these failing the exception propagates to the caller.
     */
    private fun buildUserAttributes(): UserAttributes? {
        val currentUser = AccountManager.loadCurrentUser()
        val appMetadata = AccountManager.appMetadata
        currentUser?: return null
        appMetadata?: return null

        val uniqueExamCount = ExamRepository.loadExams().blockingGet().size

        val unfilteredAnswers = AnswerRepository.loadRecords().blockingGet()
        val uniqueAnswers = HashSet<String>()
        val questionsAttempted = mutableListOf<AnswerRecord>()

        // HashSet.add returns false for a serial already seen, so only the first record per
        // question counts: records for serials A, A and B give 2.
        for (answer in unfilteredAnswers) {
            val isUnique = uniqueAnswers.add(answer.questionSerial)
            if (isUnique) {
                questionsAttempted.add(answer)
            }
        }

        val examMetadata = QuestionCache.fetchCurrentSet().blockingGet()
        val flaggedCount = FlaggedQuestions.countFlagged()

        val subjects = QuestionMetricsCache.getSubjectMetrics().
                blockingGet().toMutableList()
        // After sorting with SubjectComparator(true), the first entry is reported as best and the
        // last as weakest; with a single subject both attributes name the same area.
        subjects.sortWith(SubjectComparator(true))

        var bestSubject = ""
        var worstSubject = ""

        // With no subject metrics both attributes are sent as empty strings.
        if (subjects.isNotEmpty()) {
            bestSubject = subjects.first().knowledgeArea
            worstSubject = subjects.last().knowledgeArea
        }

        val examDate = appMetadata.scheduledExamDate

        // Several values are derived rather than copied: Premium is any tier other than FREE,
        // Purchased Ultimate is a set premium purchase date, and Study Notifications is a nonzero
        // study frequency.
        val userAttributesBuilder = UserAttributes.Builder()
                .withName(currentUser.firstName)
                .withSignedUpAt(currentUser.createdAt)
                .withCustomAttribute("Exams Taken", uniqueExamCount)
                .withCustomAttribute("Questions Attempted", questionsAttempted.size)
                .withCustomDateAttribute("Exam Date_at", examDate)
                .withCustomAttribute("Exam Version", examMetadata.version)
                .withCustomAttribute("Premium", PremiumManager.tier != Tier.FREE)
                .withCustomAttribute("All Free Attempted", appMetadata.isExperiencedAllFreeQuestions)
                .withCustomAttribute("Total QOTD Attempted", appMetadata.attemptedQotDAnswers)
                .withCustomAttribute("Progress Resets", appMetadata.progressResets)
                .withCustomAttribute("Best Subject", bestSubject)
                .withCustomAttribute("Weakest Subject", worstSubject)
                .withCustomAttribute("App ID", App.instance.appId)
                .withCustomAttribute("App Name", App.instance.getString(R.string.app_name))
                .withCustomAttribute("Total Flags", flaggedCount)
                .withCustomDateAttribute("Signed Up_at", currentUser.signedUp)
                .withCustomDateAttribute("Purchased_at", appMetadata.premiumPurchaseDate)
                .withCustomAttribute("Purchased Classic", appMetadata.isDidPurchaseClassic)
                .withCustomAttribute("Purchased Ultimate", appMetadata.premiumPurchaseDate != null)
                .withCustomAttribute("Study Preference", appMetadata.studyTimePreference)
                .withCustomAttribute("Study Notifications", appMetadata.studyTimeFrequency != 0)
                .withCustomAttribute("QOTD Notifications", appMetadata.isQuestionsOfTheDay)

        // Added only when a premium purchase date exists.
        appMetadata.premiumPurchaseDate?.let {
            userAttributesBuilder.withCustomDateAttribute("Premium Purchase Date_at", it)
        }

        userAttributesBuilder.withCustomAttribute("Purchased Bridge", appMetadata.bridgePurchaseDate != null)

        appMetadata.classicPurchaseDate?.let {
            // Days left and expiry are reported only for a classic purchase with no premium
            // purchase, so buying premium stops them being sent.
            if (appMetadata.premiumPurchaseDate == null) {
                val expirationDate = appMetadata.licenseExpirationDate
                val daysLeft = DateFormatters.daysLeft(expirationDate)
                userAttributesBuilder
                        .withCustomAttribute("Classic - Days Left", daysLeft)
                        .withCustomDateAttribute("Classic Expiration_at", expirationDate)
            }
        }

        return userAttributesBuilder.build()
    }
}
