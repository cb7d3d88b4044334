/*
 * Base activity that checks the session before any view work. When requiresAuth is true, onCreate
 * needs both a loaded current user and app metadata, then the canProceed hook; if either check
 * fails, it restarts the process at the launch screen and stops there. Otherwise it builds the
 * root view through createRootView, sets it as the content view and passes it to initView. The
 * snackbar helper and the gimbal lock and unlock helpers depend on that setup having run.
 */
package com.cyriro.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.processphoenix.ProcessPhoenix
import com.cyriro.App
import com.commit451.gimbal.Gimbal
import timber.log.Timber
import com.cyriro.account.IntercomManager
import com.cyriro.data.store.AccountManager
import com.cyriro.feature.launch.LaunchActivity
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.intercom.android.sdk.Intercom

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Assigned only after the session check passes, so calling snackbar after a bail-out throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var root: View
    protected val syncManager = App.instance.syncManager
    protected val dataStore = App.instance.preferences
    protected val settings = App.instance.settings
    val scopeProvider by lazy { AndroidLifecycleScopeProvider.from(this) }
    /**
     * Both getters read the store again on each access and throw NullPointerException when the
     * value is absent; hasSession checks these same two values.
     */
    val user get() = AccountManager.loadCurrentUser()!!
    val profile get() = AccountManager.appMetadata!!
    protected val context: Context get() = this

    private lateinit var gimbal: Gimbal


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The checks short-circuit, so canProceed runs only when a session exists, and neither
        // check runs when requiresAuth returns false.
        if (requiresAuth() && (!hasSession() || !canProceed(savedInstanceState))) {
            restartApp()
            // Returning here leaves gimbal and root uninitialized and skips createRootView and
            // initView.
            return
        }

        // Created before initView, so subclasses can call startGimbal and stopGimbal from there.
        gimbal = Gimbal(this)

        root = createRootView(layoutInflater, null, savedInstanceState)
        setContentView(root)
        initView(root, savedInstanceState)
    }

    protected abstract fun createRootView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    protected abstract fun initView(view: View, savedInstanceState: Bundle?)

    override fun onResume() {
        super.onResume()

        // The Intercom launcher is hidden again on every resume, whatever state a previous screen
        // left it in.
        IntercomManager.setLauncherVisibility(Intercom.Visibility.GONE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            // Exceptions thrown while saving state are ignored
        }
    }

    protected fun startGimbal() {
        gimbal.lock()
    }

    /**
     * Subclasses return false to force a restart even when a session exists.
     */
    open fun canProceed(savedInstanceState: Bundle?) = true

    protected fun stopGimbal() {
        gimbal.unlock()
    }

    /**
     * Subclasses override this to return false to skip both the session check and canProceed.
     */
    protected open fun requiresAuth(): Boolean {
        return true
    }

    private fun hasSession(): Boolean {
        val user = AccountManager.loadCurrentUser()
        val metadata = AccountManager.appMetadata
        return user != null && metadata != null
    }

    @SuppressLint("RestrictedApi")
    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        super.startActivityForResult(intent, requestCode, options)
    }

    fun snackbar(text: String, duration: Int = Snackbar.LENGTH_SHORT) {
        Snackbar.make(root, text, duration).show()
    }

    fun toast(text: String, duration: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(this, text, duration).show()
    }

    /**
     * ProcessPhoenix restarts the process and opens the intent from LaunchActivity.createIntent as
     * the first screen.
     */
    fun restartApp() {
        Timber.w("Bailing out, did not pass validation checks (probably something was cleared from memory)")
        ProcessPhoenix.triggerRebirth(this, LaunchActivity.createIntent(this))
    }

}
