/*
 * Persists app flags, a session token, a device id and a sync delay in one private
 * SharedPreferences file. Each property reads its key on every access and writes with apply().
 * apply() updates the in-memory values at once and saves to disk in the background, so a read
 * right after a write already sees the new value. Nothing is cached in this object, so separate
 * instances built on the same context read and write the same values.
 */
package com.cyriro.data

import android.content.Context
import com.cyriro.update.AppVersion

class AppPreferences(context: Context) {
    /**
     * Every key lives in this one file name; renaming it would leave stored values behind under
     * the old name.
     */
    private val preferences = context.getSharedPreferences("pocketpreppref", Context.MODE_PRIVATE)

    /**
     * Null until a token is stored; assigning null removes the entry, since SharedPreferences
     * treats a null string put as a removal.
     */
    var sessionToken: String?
        get() = preferences.getString("session_token", null)
        set(value) = preferences.edit().putString("session_token", value).apply()

    /**
     * The key ends with the parsed major and minor numbers run together, so every version string
     * that parses to the same major and minor shares one flag.
     */
    fun hasAskedAboutMajorVersion(version: String): Boolean {
        val ver = AppVersion.parse(version)
        return preferences.getBoolean("has_asked_about_major_version${ver.major}${ver.minor}", false)
    }

    /**
     * Builds exactly the same key as hasAskedAboutMajorVersion; the two must stay in step or reads
     * will miss what was written.
     */
    fun setHasAskedAboutMajorVersion(version: String, value: Boolean) {
        val ver = AppVersion.parse(version)
        preferences.edit().putBoolean("has_asked_about_major_version${ver.major}${ver.minor}", value).apply()
    }

    /**
     * Like every Boolean flag here except shouldShowFirstLaunchMessage, this reads as false until
     * something stores a value.
     */
    var hasSeenOnboarding: Boolean
        get() = preferences.getBoolean("has_seen_onboarding", false)
        set(value) = preferences.edit().putBoolean("has_seen_onboarding", value).apply()

    var showedTutorCard: Boolean
        get() = preferences.getBoolean("showed_tutor_card", false)
        set(value) = preferences.edit().putBoolean("showed_tutor_card", value).apply()

    var showedQotdDialog: Boolean
        get() = preferences.getBoolean("showed_qotd_dialog", false)
        set(value) = preferences.edit().putBoolean("showed_qotd_dialog", value).apply()

    var showedResetProgressCard: Boolean
        get() = preferences.getBoolean("showed_reset_progress_card", false)
        set(value) = preferences.edit().putBoolean("showed_reset_progress_card", value).apply()

    var showedExamReadinessCard: Boolean
        get() = preferences.getBoolean("showed_exam_readiness_card", false)
        set(value) = preferences.edit().putBoolean("showed_exam_readiness_card", value).apply()

    var showedExamBuilderCard: Boolean
        get() = preferences.getBoolean("showed_exam_builder_card", false)
        set(value) = preferences.edit().putBoolean("showed_exam_builder_card", value).apply()

    var showNewResetSetting: Boolean
        get() = preferences.getBoolean("show_new_reset_setting", false)
        set(value) = preferences.edit().putBoolean("show_new_reset_setting", value).apply()

    /**
     * Writes the same key that shouldPromptCreateAccount reads, so calling this changes that
     * property too.
     */
    fun setShowCreateAccountCard(value: Boolean) {
        preferences.edit().putBoolean("show_create_account_card", value).apply()
    }

    var showExamReadinessNewInNav: Boolean
        get() = preferences.getBoolean("show_exam_readiness_new_in_nav", false)
        set(value) = preferences.edit().putBoolean("show_exam_readiness_new_in_nav", value).apply()

    var showPracticeNewInNav: Boolean
        get() = preferences.getBoolean("show_practice_new_in_nav", false)
        set(value) = preferences.edit().putBoolean("show_practice_new_in_nav", value).apply()

    var shouldPromptPassFail: Boolean
        get() = preferences.getBoolean("should_prompt_pass_fail", false)
        set(value) = preferences.edit().putBoolean("should_prompt_pass_fail", value).apply()

    companion object

    /** This installation's id, made once. */
    val deviceId: String
        get() = preferences.getString("device_id", null)
            ?: java.util.UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }

    /**
     * Defaults to true, unlike the other flags, so it holds until something sets it false.
     */
    var shouldShowFirstLaunchMessage: Boolean
        get() = preferences.getBoolean("should_show_first_launch_message", true)
        set(value) = preferences.edit().putBoolean("should_show_first_launch_message", value).apply()

    var shouldPromptCreateAccount: Boolean
        get() = preferences.getBoolean("show_create_account_card", false)
        set(value) = preferences.edit().putBoolean("show_create_account_card", value).apply()

    /** Days before the first daily sync after a first launch. */
    var syncDelayDays: Int
        get() = preferences.getInt("sync_delay_days", 1)
        set(value) = preferences.edit().putInt("sync_delay_days", value).apply()
}
