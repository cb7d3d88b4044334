/*
 * Fragment base that requires a BaseActivity host. onAttach checks this and stores the host, and
 * onCreate then asks the host to restart the app when the canProceed hook returns false.
 */
package com.cyriro.base

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.cyriro.App
import com.cyriro.data.store.AccountManager
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

abstract class BaseFragment : Fragment() {

    val scopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }
    lateinit var baseActivity: BaseActivity
    protected val settings = App.instance.settings

    protected open fun canProceed(savedInstanceState: Bundle?) = true
    /**
     * Throws NullPointerException if app metadata is not loaded.
     */
    protected val profile get() = AccountManager.appMetadata!!

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any other host fails fast here, so baseActivity is never left unset.
        if (context !is BaseActivity) {
            throw IllegalStateException(
                "${javaClass.simpleName} needs to be attached to " +
                        BaseActivity::class.java.simpleName
            )
        }

        // onAttach runs before onCreate, so baseActivity is available when onCreate calls
        // restartApp.
        baseActivity = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!canProceed(savedInstanceState)) {
            baseActivity.restartApp()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
