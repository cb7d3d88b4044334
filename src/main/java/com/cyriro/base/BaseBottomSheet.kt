/*
 * Bottom sheet base that gives a lifecycle-bound AutoDispose scope provider and a baseActivity
 * accessor, which casts the host and fails if the host is not a BaseActivity.
 */
package com.cyriro.base

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

open class BaseBottomSheet : BottomSheetDialogFragment() {

    val scopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }
    val baseActivity get() = (activity as BaseActivity)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
