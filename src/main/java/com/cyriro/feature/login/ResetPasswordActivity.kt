/*
 * Screen that requests a password-reset email for an address. initView prefills the email field
 * from the extra that createIntent sets and wires the reset button. submitReset validates the
 * field, shows progress and calls AccountManager. Success shows a toast and closes the screen, and
 * failure shows a Snackbar. The subscription is tied to the activity through
 * autoDisposeWithActivity.
 */
package com.cyriro.feature.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.commit451.teleprinter.Teleprinter
import com.google.android.material.snackbar.Snackbar
import com.parse.ParseException
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.PasswordResetException
import com.cyriro.ui.FieldValidator
import f.visibility.fadeIn
import f.visibility.fadeOut
import kotlinx.android.synthetic.main.activity_reset_password.*
import timber.log.Timber

class ResetPasswordActivity : BaseActivity() {

  /**
   * createIntent always puts this key, even with a null value, so extras is present when the
   * screen is opened that way. get returns Any?, hence the cast below.
   */
  private val email by lazy(LazyThreadSafetyMode.NONE) { intent.extras!!.get("email") }
  private lateinit var teleprinter: Teleprinter

  companion object {
    fun createIntent(context: Context, email: String?): Intent {
      return Intent(context, ResetPasswordActivity::class.java).apply {
        putExtra("email", email)
      }
    }
  }

  // Opened from the sign-in screen, before there is a session
  override fun requiresAuth() = false

  override fun createRootView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.activity_reset_password, container, false)
  }

  override fun initView(view: View, savedInstanceState: Bundle?) {
    teleprinter = Teleprinter(this)

    toolbar.setTitle(R.string.reset_password)
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
    // Null when the caller passed no email, which leaves the field empty for the user to fill.
    if (email != null) {
      textEmail.editText?.setText(email as String?)
    }
    buttonReset.setOnClickListener {
      submitReset()
    }
  }

  private fun submitReset() {
    teleprinter.hideKeyboard()
    // The request runs only when validateRequired returns true. The keyboard is hidden first in
    // either case.
    if (FieldValidator.validateRequired(getString(R.string.required_field), textEmail)) {
      // Reads the field rather than the extra, so edits to the prefilled address are what gets
      // submitted.
      val text = textEmail.editText!!.text.toString()
      progress.fadeIn()

      AccountManager
          .requestPasswordReset(text)
          .autoDisposeWithActivity(this)
          .subscribe(
              {
                progress.fadeOut()
                showSuccessAndFinish()
              },
              {
                progress.fadeOut()
                showResetError(it)
              }
          )
    }
  }

  private fun showResetError(throwable: Throwable) {
    Timber.e(throwable)
    // A ParseException with EMAIL_NOT_FOUND and a PasswordResetException both give the no-user
    // message with the typed email. Any other error yields null, and the generic reset_failed text
    // is shown instead.
    val message = when (throwable) {
      is ParseException -> {
        when (throwable.code) {
          ParseException.EMAIL_NOT_FOUND -> {
            val email = textEmail.editText!!.text.toString()
            String.format(getString(R.string.reset_failed_no_user), email)
          }
          else -> null
        }
      }
      is PasswordResetException -> {
        val email = textEmail.editText!!.text.toString()
        String.format(getString(R.string.reset_failed_no_user), email)
      }
      else -> null
    }
    Snackbar.make(root, message ?: getString(R.string.reset_failed), Snackbar.LENGTH_LONG).show()
  }

  private fun showSuccessAndFinish() {
    val email = textEmail.editText!!.text.toString()
    val message = String.format(getString(R.string.reset_success), email)
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    finish()
  }
}
