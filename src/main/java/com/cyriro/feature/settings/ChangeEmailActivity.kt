/*
 * Lets the user edit the email of the signed-in user, starting from user.email. Save first checks
 * that the field isn't blank, then changeEmail shows a loading dialog and calls user.changeEmail
 * with the trimmed text. On success the dialog closes, RESULT_OK is set and the screen finishes,
 * so a caller using startActivityForResult learns that the change happened. On failure the dialog
 * closes and the error's own message is shown, or a fallback string.
 */
package com.cyriro.feature.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.changeEmail
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.ui.DialogFactory
import com.cyriro.ui.FieldValidator
import kotlinx.android.synthetic.main.activity_change_email.*
import timber.log.Timber

/** Changes the signed-in user's email on the backend; RESULT_OK when it changed. */
class ChangeEmailActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ChangeEmailActivity::class.java)
    }

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_change_email, container, false)

    override fun initView(view: View, savedInstanceState: Bundle?) {
        toolbar.setTitle(R.string.change_email)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        // The field starts with the current email, so the user edits it rather than typing it
        // anew.
        textEmail.editText!!.setText(user.email)

        buttonSave.setOnClickListener {
            // validateRequired treats a blank value as empty, so a field of spaces never reaches
            // the trim and the request.
            if (FieldValidator.validateRequired(getString(R.string.required_field), textEmail)) {
                changeEmail(textEmail.editText!!.text.toString().trim())
            }
        }
    }

    private fun changeEmail(email: String) {
        // The dialog is dismissed in both callbacks, so it stays up for the whole request.
        val dialog = DialogFactory.showLoading(this, getString(R.string.loading), false)
        user.changeEmail(email)
            .autoDisposeWithActivity(this)
            .subscribe({
                dialog.dismiss()
                // RESULT_OK is set only here; leaving with back gives the caller the default
                // cancelled result.
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                Timber.e(it)
                dialog.dismiss()
                // The backend's message is preferred, and the string resource is used when the
                // error has none.
                snackbar(it.message ?: getString(R.string.change_email_failed))
            })
    }
}
