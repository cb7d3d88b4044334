/*
 * Maps the user's TEUserAppMetadata row for one app onto typed properties over Parse's key-value
 * fields. Int and Boolean getters read unset keys as 0 and false. Nullable properties go through
 * putOrRemove, so an absent key means unset. The increment helpers use Parse's atomic increment,
 * so saves from several devices add to the count rather than overwrite it. The companion's query
 * finds a row by userId and appId.
 */
package com.cyriro.data.store

import com.cyriro.account.DateFormatters
import com.lanvivex.synthesize.getListOrEmpty
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * The user's progress and settings for this app, kept on the backend and pinned locally.
 */
@ParseClassName("TEUserAppMetadata")
class UserAppMetadata : ParseObject() {

    /**
     * The getter throws through `!!` if the row has no userId. The same holds for appId below.
     */
    var userId: String
        get() = getString("userId")!!
        set(value) = put("userId", value)

    var appId: String
        get() = getString("appId")!!
        set(value) = put("appId", value)

    /**
     * 0 means no study reminder; NotificationHelper schedules one only when this is non-zero.
     */
    var studyTimeFrequency: Int
        get() = getInt("studyTimeFrequency")
        set(value) = put("studyTimeFrequency", value)

    var studyTimePreference: Int
        get() = getInt("studyTimePreference")
        set(value) = put("studyTimePreference", value)

    /**
     * VersionDiffer uses this as a floor on how many questions stay open after a content switch.
     */
    var questionsSeen: Int
        get() = getInt("questionsSeen")
        set(value) = put("questionsSeen", value)

    /**
     * Raises the local value now, and the server applies the same delta on save.
     */
    fun incrementQuestionsSeen(count: Int) = increment("questionsSeen", count)

    var attemptedQotDAnswers: Int
        get() = getInt("attemptedQotDAnswers")
        set(value) = put("attemptedQotDAnswers", value)

    fun incrementAttemptedQotDAnswers() = increment("attemptedQotDAnswers")

    var correctQotDAnswers: Int
        get() = getInt("correctQotDAnswers")
        set(value) = put("correctQotDAnswers", value)

    /**
     * Raises correctQotDAnswers by one.
     */
    fun incrementCorrectAnswers() = increment("correctQotDAnswers")

    var isExperiencedAllFreeQuestions: Boolean
        get() = getBoolean("experiencedAllFreeQuestions")
        set(value) = put("experiencedAllFreeQuestions", value)

    var isExperiencedAllClassicQuestions: Boolean
        get() = getBoolean("experiencedAllClassicQuestions")
        set(value) = put("experiencedAllClassicQuestions", value)

    /**
     * When true, scheduleNotifications sets up the daily question-of-the-day reminder.
     */
    var isQuestionsOfTheDay: Boolean
        get() = getBoolean("questionsOfTheDay")
        set(value) = put("questionsOfTheDay", value)

    var flaggedQuestions: Boolean
        get() = getBoolean("flaggedQuestions")
        set(value) = put("flaggedQuestions", value)

    /**
     * The pass/fail prompt is timed from this date when there is no scheduled exam date.
     */
    var initialLaunchDate: Date?
        get() = getDate("initialLaunchDate")
        set(value) = putOrRemove("initialLaunchDate", value)

    var launchedAppBefore: Boolean
        get() = getBoolean("launchedAppBefore")
        set(value) = put("launchedAppBefore", value)

    var shouldShowFirstLaunchMessage: Boolean
        get() = getBoolean("shouldShowFirstLaunchMessage")
        set(value) = put("shouldShowFirstLaunchMessage", value)

    var currentContentVersion: String?
        get() = getString("currentContentVersion")
        set(value) = putOrRemove("currentContentVersion", value)

    /**
     * StreakCalculator treats the streak as active when this falls on today's local day.
     */
    var qotdAnswerDate: Date?
        get() = getDate("qotdAnswerDate")
        set(value) = putOrRemove("qotdAnswerDate", value)

    /**
     * Has the same effect as setting qotdAnswerDate to null.
     */
    fun clearQotdAnswerDate() = remove("qotdAnswerDate")

    var lastProgressResetOrUpgradeDate: Date?
        get() = getDate("lastProgressResetOrUpgradeDate")
        set(value) = putOrRemove("lastProgressResetOrUpgradeDate", value)

    /**
     * The exam-day reminder is scheduled only if this date is still in the future. It is also the
     * first base for the pass/fail prompt.
     */
    var scheduledExamDate: Date?
        get() = getDate("scheduledExamDate")
        set(value) = putOrRemove("scheduledExamDate", value)

    /**
     * Either this date or bridgePurchaseDate makes currentTier return ULTIMATE, unless a licence
     * expiration date is present.
     */
    var premiumPurchaseDate: Date?
        get() = getDate("premiumPurchaseDate")
        set(value) = putOrRemove("premiumPurchaseDate", value)

    var classicPurchaseDate: Date?
        get() = getDate("classicPurchaseDate")
        set(value) = putOrRemove("classicPurchaseDate", value)

    var bridgePurchaseDate: Date?
        get() = getDate("bridgePurchaseDate")
        set(value) = putOrRemove("bridgePurchaseDate", value)

    /**
     * When present, this alone decides the tier: SUBSCRIPTION until it passes, then FREE.
     */
    var licenseExpirationDate: Date?
        get() = getDate("licenseExpirationDate")
        set(value) = putOrRemove("licenseExpirationDate", value)

    var isDidPurchaseClassic: Boolean
        get() = getBoolean("didPurchaseClassic")
        set(value) = put("didPurchaseClassic", value)

    var progressResets: Int
        get() = getInt("progressResets")
        set(value) = put("progressResets", value)

    var examBuilderNumberOfQuestions: Int
        get() = getInt("examBuilderNumberOfQuestions")
        set(value) = put("examBuilderNumberOfQuestions", value)

    var examBuilderTestMode: Int
        get() = getInt("examBuilderTestMode")
        set(value) = put("examBuilderTestMode", value)

    /**
     * An absent key reads as null and a stored list as itself, which may be empty. This tells
     * "never chosen" apart from "none selected".
     */
    var examBuilderKnowledgeAreas: MutableList<String>?
        get() = if (containsKey("examBuilderKnowledgeAreas")) getListOrEmpty("examBuilderKnowledgeAreas") else null
        set(value) = putOrRemove("examBuilderKnowledgeAreas", value)

    var isExamBuilderShowFlaggedQuestions: Boolean
        get() = getBoolean("examBuilderShowFlaggedQuestions")
        set(value) = put("examBuilderShowFlaggedQuestions", value)

    var shouldPrefetchQuestions: Boolean
        get() = getBoolean("shouldPrefetchQuestions")
        set(value) = put("shouldPrefetchQuestions", value)

    var isInstalling: Boolean
        get() = getBoolean("isInstalling")
        set(value) = put("isInstalling", value)

    /** The time of day of the question-of-the-day reminder (ms), none when it was never set. */
    var qotdTime: Long?
        get() = getNumber("qotdTime")?.toLong()
        set(value) = putOrRemove("qotdTime", value)

    /** The time of day of the study reminder (ms). */
    var studyNotificationTime: Long
        get() = getNumber("studyNotificationTime")?.toLong() ?: DateFormatters.toTimeMillis(9, 0)
        set(value) = put("studyNotificationTime", value)

    /**
     * Parse's put rejects null values, so null removes the key instead.
     */
    private fun putOrRemove(key: String, value: Any?) = if (value == null) remove(key) else put(key, value)

    /**
     * Named factory, so callers can reach it as UserAppMetadata.factory.
     */
    companion object factory {
        // Both conditions apply together, so the query matches only rows for this user in this
        // app.
        fun queryByUserIdAndAppId(userId: String, appId: String): ParseQuery<UserAppMetadata> =
            ParseQuery.getQuery(UserAppMetadata::class.java).whereEqualTo("userId", userId).whereEqualTo("appId", appId)
    }

    /** The onboarding step the user has reached. */
    var step: Int
        get() = getInt("step")
        set(value) = put("step", value)

    /**
     * Stored under the key "onboarded".
     */
    var isOnboarded: Boolean
        get() = getBoolean("onboarded")
        set(value) = put("onboarded", value)
}
