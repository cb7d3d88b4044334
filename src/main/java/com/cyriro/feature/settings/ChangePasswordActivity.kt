/*
 * Changes the signed-in user's password. Save requires both the current and the new password, then
 * changePassword calls user.changePassword with them as typed, untrimmed. On success it replaces
 * AccountManager's current user with ParseUser.getCurrentUser(), shows a toast and finishes; no
 * result code is set. On failure it logs the error and shows a fixed message, whatever the cause.
 * The loading dialog is dismissed in both callbacks.
 */
package com.cyriro.feature.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.changePassword
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.User
import com.cyriro.ui.DialogFactory
import com.cyriro.ui.FieldValidator
import com.parse.ParseUser
import kotlinx.android.synthetic.main.activity_change_password.*
import timber.log.Timber

/** Changes the signed-in user's password on the backend, after checking the current one. */
class ChangePasswordActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ChangePasswordActivity::class.java)
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_change_password, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.change_password)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        buttonSave.setOnClickListener {
            if (FieldValidator.validateRequired(getString(R.string.required_field), textCurrentPassword, textNewPassword)) {
                // Passwords are passed untrimmed, so leading or trailing spaces count as part of
                // them.
                changePassword(textCurrentPassword.editText!!.text.toString(), textNewPassword.editText!!.text.toString())
            }
        }
    }

    private fun changePassword(currentPassword: String, newPassword: String) {
        val dialog = DialogFactory.showLoading(this, getString(R.string.loading), false)
        user.changePassword(currentPassword, newPassword)
            .autoDisposeWithActivity(this)
            .subscribe({
                dialog.dismiss()
                // Checking the current password logged in again: keep that session
                AccountManager.setCurrentUser(null)
                AccountManager.setCurrentUser(ParseUser.getCurrentUser() as User)
                // A toast is used because the activity finishes right away and a snackbar would go
                // with it.
                toast(getString(R.string.password_changed))
                finish()
            }, {
                Timber.e(it)
                dialog.dismiss()
                // The message is fixed: the error's own text is only logged.
                snackbar(getString(R.string.change_password_failed))
            })
    }
}
