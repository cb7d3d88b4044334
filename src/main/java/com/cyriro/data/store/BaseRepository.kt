/*
 * Base for singleton stores, giving them the app id, the current user and the app metadata; reset
 * is an empty hook that subclasses override.
 */
package com.cyriro.data.store

import com.cyriro.App

abstract class BaseRepository {
    protected val appId: String
        get() = App.instance.appId

    protected val currentSession: User
        get() = AccountManager.loadCurrentUser()!!

    protected val currentAccount: UserAppMetadata
        get() = AccountManager.appMetadata!!

    open fun reset() {}
}
