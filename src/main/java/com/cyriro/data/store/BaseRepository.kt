package com.cyriro.data.store

import com.cyriro.App

abstract class BaseRepository {
    protected val currentUserId: String
        get() = App.instance.appConfig.appId

    protected val currentSession: User
        get() = AccountManager.loadCurrentUser()!!

    protected val currentAccount: UserAppMetadata
        get() = AccountManager.getAppMetadata()!!

    open fun reset() {}
}
