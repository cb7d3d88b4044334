/*
 * Holds one build's brand settings as a JSON model with generated Moshi adapters, and the related
 * apps are nested inside it. Every field is nullable with a null default, so a key missing from
 * the JSON leaves its field null instead of failing the parse. The types differ by field:
 * isPartnership and hideUnlockMore are Boolean, the three numberOfDays fields are Int, relatedApps
 * is a list, and the rest are String, so callers convert as needed.
 */
package com.cyriro.shared

import com.squareup.moshi.JsonClass

/** The brand settings of this build of the app, read from res/raw/brand_config. */
@JsonClass(generateAdapter = true)
data class BrandConfig(
    val bundleId: String? = null,
    val cloudFolder: String? = null,
    val descriptiveName: String? = null,
    val category: String? = null,
    val appName: String? = null,
    val description: String? = null,
    val primaryThemeColor: String? = null,
    val mentionUsMessage: String? = null,
    val mentionUsBonuses: String? = null,
    val followUsBonuses: String? = null,
    val likeUsBonuses: String? = null,
    val rateUsBonuses: String? = null,
    val qotDLimit: String? = null,
    val isPartnership: Boolean? = null,
    val freeQuestions: String? = null,
    val ppId: String? = null,
    val userVoiceForumId: String? = null,
    val userVoiceTopicId: String? = null,
    val displayReferences: String? = null,
    val alwaysPremiumApp: String? = null,
    val fbLikeUs: String? = null,
    val fbMentionUs: String? = null,
    val twitterFollow: String? = null,
    val hideUnlockMore: Boolean? = null,
    val whiteLabelApp: String? = null,
    val numberOfDaysAfterExamToPrompt: Int? = null,
    val numberOfDaysAfterInstallToPrompt: Int? = null,
    val numberOfDaysAfterNotSureToPrompt: Int? = null,
    val relatedApps: List<RelatedApp>? = null
) {
    /**
     * Has its own generated adapter, which the BrandConfig adapter uses for each element of
     * relatedApps.
     */
    @JsonClass(generateAdapter = true)
    data class RelatedApp(
        val name: String? = null,
        val packageName: String? = null,
        val bundleIdentifier: String? = null,
        val icon: String? = null
    )
}
