/*
 * Applies RxJava threading and AutoDispose lifetimes to a Single. Each autoDispose variant first
 * applies fromIoToMainThread, then binds the stream to the owner's scopeProvider, so the
 * subscription made on the returned proxy is disposed when that scope ends. The caller still has
 * to subscribe on the proxy. The two autoDisposeWithFragment overloads differ only in the owner
 * type: a bottom sheet or a fragment.
 */
package com.cyriro.core

import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseBottomSheet
import com.cyriro.base.BaseFragment
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.SingleSubscribeProxy
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

// Subscribes on the io scheduler and observes on the main thread
fun <T: Any> Single<T>.fromIoToMainThread(): Single<T>
        = subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

fun <T: Any> Single<T>.autoDisposeWithActivity(baseActivity: BaseActivity): SingleSubscribeProxy<T>
        = fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseActivity.scopeProvider))

fun <T: Any> Single<T>.autoDisposeWithFragment(baseBottomSheet: BaseBottomSheet): SingleSubscribeProxy<T>
        = fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseBottomSheet.scopeProvider))

fun <T: Any> Single<T>.autoDisposeWithFragment(baseFragment: BaseFragment): SingleSubscribeProxy<T>
        = fromIoToMainThread().`as`(AutoDispose.autoDisposable<T>(baseFragment.scopeProvider))
