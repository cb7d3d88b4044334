package com.cyriro.core

import com.cyriro.base.BaseActivity
import com.cyriro.base.BaseBottomSheet
import com.cyriro.base.BaseFragment
import g.c.q

// Subscribes on the io scheduler and observes on the main thread
fun <T: Any> q<T>.fromIoToMainThread(): q<T>
        = b(g.c.b0.a.a())
        .a(g.c.u.c.a.a())

fun <T: Any> q<T>.with(baseActivity: BaseActivity): f.g.a.q<T>
        = fromIoToMainThread().a(f.g.a.b.a<T>(baseActivity.getScopeProvider()))

fun <T: Any> q<T>.with(baseFragment: BaseBottomSheet): f.g.a.q<T>
        = fromIoToMainThread().a(f.g.a.b.a<T>(baseFragment.getScopeProvider()))

fun <T: Any> q<T>.with(baseFragment: BaseFragment): f.g.a.q<T>
        = fromIoToMainThread().a(f.g.a.b.a<T>(baseFragment.getScopeProvider()))
