/*
 * Runs Completable work on the io scheduler, delivers on the Android main thread, and binds the
 * subscription to an activity or fragment scopeProvider for AutoDispose.
 */
package com.cyriro.core

import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.CompletableSubscribeProxy
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * subscribeOn places upstream work; observeOn moves downstream callbacks to main.
 */
fun Completable.fromIoToMainThread(): Completable = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun Completable.autoDisposeWithActivity(baseActivity: BaseActivity): CompletableSubscribeProxy {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<Any>(baseActivity.scopeProvider))
}

fun Completable.autoDisposeWithFragment(baseFragment: BaseFragment): CompletableSubscribeProxy {
    return fromIoToMainThread().`as`(AutoDispose.autoDisposable<Any>(baseFragment.scopeProvider))
}
