/*
 * Converts BrandConfig to and from a JSON object whose keys are mostly k-prefixed names that
 * differ from the Kotlin property names. Reading walks the object once and matches each key by its
 * index in the options list. Each decoded value goes into a local and is marked present. Once the
 * object closes, a default BrandConfig() is copied with only the present values replaced. Writing
 * emits every property under its JSON key in the same fixed order, and the sub-adapters are looked
 * up from the supplied Moshi once, at construction, then reused on every call.
 */
package com.cyriro.shared

import com.cyriro.shared.BrandConfig.RelatedApp
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class BrandConfigJsonAdapter(moshi: Moshi) : JsonAdapter<BrandConfig>() {
    /**
     * Indices into this list are the case numbers in fromJson, so 0 is kBundleId and 28 is
     * relatedApps. Inserting, removing or reordering an entry shifts every later branch onto the
     * wrong property unless the when cases move with it. Matching is exact and case-sensitive, and
     * toJson repeats the same spellings by hand, so a renamed key must change in both places.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "kBundleId",
        "kCloudFolder",
        "kDescriptiveName",
        "kCategory",
        "kAppName",
        "kDescription",
        "kPrimaryThemeColor",
        "kMentionUsMessage",
        "kMentionUsBonuses",
        "kFollowUsBonuses",
        "kLikeUsBonuses",
        "kRateUsBonuses",
        "kQotDLimit",
        "kIsPartnership",
        "kFreeQuestions",
        "kPPId",
        "kUserVoiceForumID",
        "kUserVoiceTopicId",
        "kDisplayReferences",
        "kAlwaysPremiumApp",
        "kFBLikeUs",
        "kFBMentionUs",
        "kTwitterFollow",
        "kHideUnlockMore",
        "kWhiteLabelApp",
        "numberOfDaysAfterExamToPrompt",
        "numberOfDaysAfterInstallToPrompt",
        "numberOfDaysAfterNotSureToPrompt",
        "relatedApps"
    )

    /**
     * One string adapter serves every String property. The trailing name is only a label Moshi
     * uses in lookup error messages and does not tie the adapter to bundleId.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "bundleId")

    /**
     * Requesting the boxed Boolean type gives an adapter that accepts JSON null. Both
     * kIsPartnership and kHideUnlockMore share it, and a token other than a boolean or null, such
     * as the string "true", fails rather than being coerced.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isPartnership")

    /**
     * The boxed Integer type is used for the same null tolerance and is shared by the three
     * numberOfDays keys. Moshi's int reading rejects a number with a fraction or one outside Int
     * range with a JsonDataException rather than rounding it.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "numberOfDaysAfterExamToPrompt")

    /**
     * The List<RelatedApp> type is built at runtime because a plain class literal cannot carry its
     * element type. Moshi then resolves the element adapter for RelatedApp from its own
     * registrations.
     */
    private val nullableListOfRelatedAppAdapter: JsonAdapter<List<RelatedApp>?> = moshi.adapter(Types.newParameterizedType(List::class.java, RelatedApp::class.java), emptySet<Annotation>(), "relatedApps")

    /**
     * This is only a debugging label and plays no part in reading or writing.
     */
    override fun toString(): String = ("GeneratedJsonAdapter(" + "BrandConfig" + ")")

    /**
     * The reader must be positioned at the start of an object, or beginObject throws. Keys may
     * arrive in any order, and a repeated key overwrites the earlier value, so with kAppName given
     * twice the later one wins.
     */
    override fun fromJson(reader: JsonReader): BrandConfig {
        // The holders all start as null, so on their own they cannot separate a missing key from
        // an explicit JSON null.
        var bundleId0: String? = null
        var cloudFolder0: String? = null
        var descriptiveName0: String? = null
        var category0: String? = null
        var appName0: String? = null
        var description0: String? = null
        var primaryThemeColor0: String? = null
        var mentionUsMessage0: String? = null
        var mentionUsBonuses0: String? = null
        var followUsBonuses0: String? = null
        var likeUsBonuses0: String? = null
        var rateUsBonuses0: String? = null
        var qotDLimit0: String? = null
        var isPartnership0: Boolean? = null
        var freeQuestions0: String? = null
        var ppId0: String? = null
        var userVoiceForumId0: String? = null
        var userVoiceTopicId0: String? = null
        var displayReferences0: String? = null
        var alwaysPremiumApp0: String? = null
        var fbLikeUs0: String? = null
        var fbMentionUs0: String? = null
        var twitterFollow0: String? = null
        var hideUnlockMore0: Boolean? = null
        var whiteLabelApp0: String? = null
        var numberOfDaysAfterExamToPrompt0: Int? = null
        var numberOfDaysAfterInstallToPrompt0: Int? = null
        var numberOfDaysAfterNotSureToPrompt0: Int? = null
        var relatedApps0: List<RelatedApp>? = null
        // Track which keys were present so absent ones keep the defaults of BrandConfig()
        var bundleIdSet = false
        var cloudFolderSet = false
        var descriptiveNameSet = false
        var categorySet = false
        var appNameSet = false
        var descriptionSet = false
        var primaryThemeColorSet = false
        var mentionUsMessageSet = false
        var mentionUsBonusesSet = false
        var followUsBonusesSet = false
        var likeUsBonusesSet = false
        var rateUsBonusesSet = false
        var qotDLimitSet = false
        var isPartnershipSet = false
        var freeQuestionsSet = false
        var ppIdSet = false
        var userVoiceForumIdSet = false
        var userVoiceTopicIdSet = false
        var displayReferencesSet = false
        var alwaysPremiumAppSet = false
        var fbLikeUsSet = false
        var fbMentionUsSet = false
        var twitterFollowSet = false
        var hideUnlockMoreSet = false
        var whiteLabelAppSet = false
        var numberOfDaysAfterExamToPromptSet = false
        var numberOfDaysAfterInstallToPromptSet = false
        var numberOfDaysAfterNotSureToPromptSet = false
        var relatedAppsSet = false
        // This consumes the opening brace, and the loop runs until the matching close; an empty
        // object {} skips the loop entirely and yields a plain BrandConfig().
        reader.beginObject()
        while (reader.hasNext()) {
            // When a name matches, selectName consumes it and returns its index. For an unknown
            // name it returns -1 and leaves the name in place.
            when (reader.selectName(this.options)) {
                0 -> {
                    // An explicit JSON null still sets the flag, so null replaces the default
                    // instead of being ignored.
                    bundleId0 = nullableStringAdapter.fromJson(reader)
                    bundleIdSet = true
                }
                1 -> {
                    cloudFolder0 = nullableStringAdapter.fromJson(reader)
                    cloudFolderSet = true
                }
                2 -> {
                    descriptiveName0 = nullableStringAdapter.fromJson(reader)
                    descriptiveNameSet = true
                }
                3 -> {
                    category0 = nullableStringAdapter.fromJson(reader)
                    categorySet = true
                }
                4 -> {
                    appName0 = nullableStringAdapter.fromJson(reader)
                    appNameSet = true
                }
                5 -> {
                    description0 = nullableStringAdapter.fromJson(reader)
                    descriptionSet = true
                }
                6 -> {
                    primaryThemeColor0 = nullableStringAdapter.fromJson(reader)
                    primaryThemeColorSet = true
                }
                7 -> {
                    mentionUsMessage0 = nullableStringAdapter.fromJson(reader)
                    mentionUsMessageSet = true
                }
                8 -> {
                    mentionUsBonuses0 = nullableStringAdapter.fromJson(reader)
                    mentionUsBonusesSet = true
                }
                9 -> {
                    followUsBonuses0 = nullableStringAdapter.fromJson(reader)
                    followUsBonusesSet = true
                }
                10 -> {
                    likeUsBonuses0 = nullableStringAdapter.fromJson(reader)
                    likeUsBonusesSet = true
                }
                11 -> {
                    rateUsBonuses0 = nullableStringAdapter.fromJson(reader)
                    rateUsBonusesSet = true
                }
                12 -> {
                    qotDLimit0 = nullableStringAdapter.fromJson(reader)
                    qotDLimitSet = true
                }
                13 -> {
                    isPartnership0 = nullableBooleanAdapter.fromJson(reader)
                    isPartnershipSet = true
                }
                14 -> {
                    freeQuestions0 = nullableStringAdapter.fromJson(reader)
                    freeQuestionsSet = true
                }
                15 -> {
                    ppId0 = nullableStringAdapter.fromJson(reader)
                    ppIdSet = true
                }
                16 -> {
                    userVoiceForumId0 = nullableStringAdapter.fromJson(reader)
                    userVoiceForumIdSet = true
                }
                17 -> {
                    userVoiceTopicId0 = nullableStringAdapter.fromJson(reader)
                    userVoiceTopicIdSet = true
                }
                18 -> {
                    displayReferences0 = nullableStringAdapter.fromJson(reader)
                    displayReferencesSet = true
                }
                19 -> {
                    alwaysPremiumApp0 = nullableStringAdapter.fromJson(reader)
                    alwaysPremiumAppSet = true
                }
                20 -> {
                    fbLikeUs0 = nullableStringAdapter.fromJson(reader)
                    fbLikeUsSet = true
                }
                21 -> {
                    fbMentionUs0 = nullableStringAdapter.fromJson(reader)
                    fbMentionUsSet = true
                }
                22 -> {
                    twitterFollow0 = nullableStringAdapter.fromJson(reader)
                    twitterFollowSet = true
                }
                23 -> {
                    hideUnlockMore0 = nullableBooleanAdapter.fromJson(reader)
                    hideUnlockMoreSet = true
                }
                24 -> {
                    whiteLabelApp0 = nullableStringAdapter.fromJson(reader)
                    whiteLabelAppSet = true
                }
                25 -> {
                    // A quoted number such as "3" goes through the int adapter here, unlike the
                    // string keys, which keep whatever text they are given.
                    numberOfDaysAfterExamToPrompt0 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterExamToPromptSet = true
                }
                26 -> {
                    numberOfDaysAfterInstallToPrompt0 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterInstallToPromptSet = true
                }
                27 -> {
                    numberOfDaysAfterNotSureToPrompt0 = nullableIntAdapter.fromJson(reader)
                    numberOfDaysAfterNotSureToPromptSet = true
                }
                28 -> {
                    // Each element is read through the RelatedApp adapter. An empty array yields
                    // an empty list, which counts as present and so replaces the default.
                    relatedApps0 = nullableListOfRelatedAppAdapter.fromJson(reader)
                    relatedAppsSet = true
                }
                -1 -> {
                    // Both skips are needed because selectName left the unmatched name unread.
                    // Unknown keys and their values, nested objects included, are dropped silently
                    // unless the reader has failOnUnknown enabled, in which case skipValue throws.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // This consumes the closing brace and leaves the reader on the token after this object,
        // such as the next element of an enclosing array.
        reader.endObject()
        // The call needs every BrandConfig constructor parameter to have a default, and its result
        // is the baseline that absent keys fall back to.
        var result = BrandConfig()
        // The arguments are positional, so their order must match BrandConfig's primary
        // constructor. Swapping two String arguments would still compile and mix values. Example:
        // {"kAppName":"Quiz","kCategory":null} gives appName Quiz and category null, and every
        // other property keeps its BrandConfig() default.
        result = result.copy(
            if (bundleIdSet) bundleId0 else result.bundleId,
            if (cloudFolderSet) cloudFolder0 else result.cloudFolder,
            if (descriptiveNameSet) descriptiveName0 else result.descriptiveName,
            if (categorySet) category0 else result.category,
            if (appNameSet) appName0 else result.appName,
            if (descriptionSet) description0 else result.description,
            if (primaryThemeColorSet) primaryThemeColor0 else result.primaryThemeColor,
            if (mentionUsMessageSet) mentionUsMessage0 else result.mentionUsMessage,
            if (mentionUsBonusesSet) mentionUsBonuses0 else result.mentionUsBonuses,
            if (followUsBonusesSet) followUsBonuses0 else result.followUsBonuses,
            if (likeUsBonusesSet) likeUsBonuses0 else result.likeUsBonuses,
            if (rateUsBonusesSet) rateUsBonuses0 else result.rateUsBonuses,
            if (qotDLimitSet) qotDLimit0 else result.qotDLimit,
            if (isPartnershipSet) isPartnership0 else result.isPartnership,
            if (freeQuestionsSet) freeQuestions0 else result.freeQuestions,
            if (ppIdSet) ppId0 else result.ppId,
            if (userVoiceForumIdSet) userVoiceForumId0 else result.userVoiceForumId,
            if (userVoiceTopicIdSet) userVoiceTopicId0 else result.userVoiceTopicId,
            if (displayReferencesSet) displayReferences0 else result.displayReferences,
            if (alwaysPremiumAppSet) alwaysPremiumApp0 else result.alwaysPremiumApp,
            if (fbLikeUsSet) fbLikeUs0 else result.fbLikeUs,
            if (fbMentionUsSet) fbMentionUs0 else result.fbMentionUs,
            if (twitterFollowSet) twitterFollow0 else result.twitterFollow,
            if (hideUnlockMoreSet) hideUnlockMore0 else result.hideUnlockMore,
            if (whiteLabelAppSet) whiteLabelApp0 else result.whiteLabelApp,
            if (numberOfDaysAfterExamToPromptSet) numberOfDaysAfterExamToPrompt0 else result.numberOfDaysAfterExamToPrompt,
            if (numberOfDaysAfterInstallToPromptSet) numberOfDaysAfterInstallToPrompt0 else result.numberOfDaysAfterInstallToPrompt,
            if (numberOfDaysAfterNotSureToPromptSet) numberOfDaysAfterNotSureToPrompt0 else result.numberOfDaysAfterNotSureToPrompt,
            if (relatedAppsSet) relatedApps0 else result.relatedApps
        )
        return result
    }

    /**
     * Writes one object with all 29 keys in the options order, each through the adapter for its
     * type. Moshi's JsonWriter leaves out a key whose value is null unless serializeNulls is on,
     * and such a property then reads back as whatever BrandConfig() holds rather than as null.
     */
    override fun toJson(writer: JsonWriter, value: BrandConfig?) {
        // Rejecting null here leaves null handling to a nullSafe() wrapper, which writes JSON null
        // without calling this method.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("kBundleId")
        this.nullableStringAdapter.toJson(writer, value.bundleId)
        writer.name("kCloudFolder")
        this.nullableStringAdapter.toJson(writer, value.cloudFolder)
        writer.name("kDescriptiveName")
        this.nullableStringAdapter.toJson(writer, value.descriptiveName)
        writer.name("kCategory")
        this.nullableStringAdapter.toJson(writer, value.category)
        writer.name("kAppName")
        this.nullableStringAdapter.toJson(writer, value.appName)
        writer.name("kDescription")
        this.nullableStringAdapter.toJson(writer, value.description)
        writer.name("kPrimaryThemeColor")
        this.nullableStringAdapter.toJson(writer, value.primaryThemeColor)
        writer.name("kMentionUsMessage")
        this.nullableStringAdapter.toJson(writer, value.mentionUsMessage)
        writer.name("kMentionUsBonuses")
        this.nullableStringAdapter.toJson(writer, value.mentionUsBonuses)
        writer.name("kFollowUsBonuses")
        this.nullableStringAdapter.toJson(writer, value.followUsBonuses)
        writer.name("kLikeUsBonuses")
        this.nullableStringAdapter.toJson(writer, value.likeUsBonuses)
        writer.name("kRateUsBonuses")
        this.nullableStringAdapter.toJson(writer, value.rateUsBonuses)
        writer.name("kQotDLimit")
        this.nullableStringAdapter.toJson(writer, value.qotDLimit)
        writer.name("kIsPartnership")
        this.nullableBooleanAdapter.toJson(writer, value.isPartnership)
        writer.name("kFreeQuestions")
        this.nullableStringAdapter.toJson(writer, value.freeQuestions)
        writer.name("kPPId")
        this.nullableStringAdapter.toJson(writer, value.ppId)
        // The key is written as kUserVoiceForumID, with capital ID to match the options entry,
        // while the property is userVoiceForumId.
        writer.name("kUserVoiceForumID")
        this.nullableStringAdapter.toJson(writer, value.userVoiceForumId)
        writer.name("kUserVoiceTopicId")
        this.nullableStringAdapter.toJson(writer, value.userVoiceTopicId)
        writer.name("kDisplayReferences")
        this.nullableStringAdapter.toJson(writer, value.displayReferences)
        writer.name("kAlwaysPremiumApp")
        this.nullableStringAdapter.toJson(writer, value.alwaysPremiumApp)
        writer.name("kFBLikeUs")
        this.nullableStringAdapter.toJson(writer, value.fbLikeUs)
        writer.name("kFBMentionUs")
        this.nullableStringAdapter.toJson(writer, value.fbMentionUs)
        writer.name("kTwitterFollow")
        this.nullableStringAdapter.toJson(writer, value.twitterFollow)
        writer.name("kHideUnlockMore")
        this.nullableBooleanAdapter.toJson(writer, value.hideUnlockMore)
        writer.name("kWhiteLabelApp")
        this.nullableStringAdapter.toJson(writer, value.whiteLabelApp)
        writer.name("numberOfDaysAfterExamToPrompt")
        this.nullableIntAdapter.toJson(writer, value.numberOfDaysAfterExamToPrompt)
        writer.name("numberOfDaysAfterInstallToPrompt")
        this.nullableIntAdapter.toJson(writer, value.numberOfDaysAfterInstallToPrompt)
        writer.name("numberOfDaysAfterNotSureToPrompt")
        this.nullableIntAdapter.toJson(writer, value.numberOfDaysAfterNotSureToPrompt)
        writer.name("relatedApps")
        // Each element goes to the RelatedApp adapter inside a JSON array, and an empty list
        // becomes [].
        this.nullableListOfRelatedAppAdapter.toJson(writer, value.relatedApps)
        writer.endObject()
    }
}
