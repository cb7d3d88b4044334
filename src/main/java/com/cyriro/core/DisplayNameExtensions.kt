/*
 * Picks the name to show for a user: the stored display name when it is non-empty, otherwise the
 * username, but only for email logins.
 */
package com.cyriro.core

import com.cyriro.data.store.User

fun User.displayName(): String? {
    return if (displayName.isNullOrEmpty()) {
        if (loginProvider == User.LoginProvider.EMAIL) {
            username
        } else {
            null
        }
    } else {
        displayName
    }
}
