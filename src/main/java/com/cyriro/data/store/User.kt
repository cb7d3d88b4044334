/*
 * Maps the backend's "_User" object to typed properties, each reading and writing one field of the
 * object by key. The nullable setters go through putOrRemove, so assigning null deletes the field
 * rather than storing a value, and the getters then read null. loginProvider is derived on each
 * read from the auth data and the email, not stored.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseExtended
import com.parse.ParseFile
import com.parse.ParseUser
import java.util.Date

@ParseClassName("_User")
class User : ParseUser() {

    /** How the account signs in: by email and password, a social account, or none (anonymous). */
    enum class LoginProvider { EMAIL, FACEBOOK, TWITTER, NONE }

    /**
     * Checked in order: an account linked to both facebook and twitter reports FACEBOOK, and an
     * account with no social link and no email reports NONE.
     */
    val loginProvider: LoginProvider
        get() {
            val authData = ParseExtended.getUserAuthData(this)
            return when {
                authData.containsKey("facebook") -> LoginProvider.FACEBOOK
                authData.containsKey("twitter") -> LoginProvider.TWITTER
                authData.containsKey("anonymous") || email.isNullOrEmpty() -> LoginProvider.NONE
                else -> LoginProvider.EMAIL
            }
        }

    var firstName: String?
        get() = getString("firstName")
        set(value) = putOrRemove("firstName", value)

    var lastName: String?
        get() = getString("lastName")
        set(value) = putOrRemove("lastName", value)

    var displayName: String?
        get() = getString("displayName")
        set(value) = putOrRemove("displayName", value)

    var facebookId: String?
        get() = getString("facebookId")
        set(value) = putOrRemove("facebookId", value)

    var avatarImageFile: ParseFile?
        get() = getParseFile("avatarImageFile")
        set(value) = putOrRemove("avatarImageFile", value)

    /**
     * Null when no avatar file is set.
     */
    val avatarUrl: String? get() = avatarImageFile?.url

    var signedUp: Date?
        get() = getDate("signedUp")
        set(value) = putOrRemove("signedUp", value)

    var deviceId: String?
        get() = getString("deviceId")
        set(value) = putOrRemove("deviceId", value)

    var version: String?
        get() = getString("version")
        set(value) = putOrRemove("version", value)

    /**
     * Non-null, so it uses put directly; a missing field reads as false.
     */
    var didPurchasePremium: Boolean
        get() = getBoolean("didPurchasePremium")
        set(value) = put("didPurchasePremium", value)

    var lastExamDate: Date?
        get() = getDate("lastExamDate")
        set(value) = putOrRemove("lastExamDate", value)

    var lastSyncDate: Date?
        get() = getDate("lastSyncDate")
        set(value) = putOrRemove("lastSyncDate", value)

    var licenseExpirationDate: Date?
        get() = getDate("licenseExpirationDate")
        set(value) = putOrRemove("licenseExpirationDate", value)

    /**
     * Null removes the key, so a cleared field reads back as null instead of holding a stored
     * value.
     */
    private fun putOrRemove(key: String, value: Any?) = if (value == null) remove(key) else put(key, value)
}
