/*
 * Wraps blocking Parse account updates in deferred Completables, so the work runs only on
 * subscription and on the caller's scheduler.
 */
package com.cyriro.core

import com.parse.ParseUser
import io.reactivex.Completable
import java.util.concurrent.Callable

fun ParseUser.changeEmail(newEmail: String): Completable {
    return Completable.defer(Callable {
        email = newEmail
        username = newEmail // The username mirrors the email address
        save()
        Completable.complete()
    })
}

fun ParseUser.changePassword(currentPassword: String, newPassword: String): Completable {
    return Completable.defer(Callable {
        // Logging in with currentPassword verifies it; failure throws before setPassword.
        ParseUser.logIn(username, currentPassword)
        setPassword(newPassword)
        save()
        Completable.complete()
    })
}
