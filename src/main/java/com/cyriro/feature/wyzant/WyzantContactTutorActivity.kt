/*
 * Contact form that sends a WyzantTutor, passed in the intent, plus the user's name, email and zip
 * code to WyzantRepository. initView reads the tutor, sets up the toolbar and the contact button,
 * and then populateFields pre-fills the form from the current user and moves focus. On a button
 * tap, submitContactRequest first runs hasInvalidFields, then uses the isSubmitting flag to keep
 * to one request at a time. While the request runs, a loading dialog is shown through
 * progressDialog. Success returns RESULT_OK to the caller and closes the screen; failure keeps the
 * form open and shows a snackbar.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.ceh.R
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.setText
import com.cyriro.data.store.WyzantRepository
import com.cyriro.dialog.LoadingDialog
import com.cyriro.model.WyzantTutor
import com.cyriro.ui.DialogFactory
import kotlinx.android.synthetic.main.activity_wyzant_contact_tutor.*

class WyzantContactTutorActivity : BaseActivity() {

    private var progressDialog: Dialog? = null
    // Set in initView from the "contact_tutor" extra, which newIntent writes; a missing extra
    // throws at the !!.
    private lateinit var tutor: WyzantTutor

    // True from the moment a request starts until either callback runs. While true, further button
    // taps do nothing.
    private var isSubmitting = false

    override fun createRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_wyzant_contact_tutor, container, false)
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        tutor = intent.getParcelableExtra<WyzantTutor>("contact_tutor")!!

        toolbar.setTitle(R.string.get_in_touch)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        isSubmitting = false

        buttonContact.setOnClickListener { submitContactRequest() }
        populateFields()
    }

    private fun populateFields() {
        // Reads the user once into a local, so all three fields are filled from the same object.
        val user = user
        textFirstName.setText(user.firstName)
        textLastName.setText(user.lastName)
        textEmail.setText(user.email)

        // Focus goes to the first empty field among first name, last name and email; if all three
        // are filled, focus goes to zip code, which is not pre-filled.
        when {
            textFirstName.editText!!.text.toString().isEmpty() -> textFirstName.requestFocus()
            textLastName.editText!!.text.toString().isEmpty() -> textLastName.requestFocus()
            textEmail.editText!!.text.toString().isEmpty() -> textEmail.requestFocus()
            else -> textZipCode.requestFocus()
        }
    }

    private fun showContactProgress() {
        // Dismisses any earlier dialog first, so the field never replaces a dialog that is still
        // showing.
        hideContactProgress()
        progressDialog = DialogFactory.showLoading(this, "Contacting your tutor", false)
    }

    private fun submitContactRequest() {
        // Validation runs before the submitting check, so a tap during a request can still show a
        // validation snackbar.
        if (hasInvalidFields()) {
            return
        }

        if (isSubmitting) {
            return
        }

        isSubmitting = true
        showContactProgress()

        WyzantRepository
                .sendTutorContact(
                        tutor,
                        textFirstName.editText!!.text.toString(),
                        textLastName.editText!!.text.toString(),
                        textEmail.editText!!.text.toString(),
                        "0000000000",
                        textZipCode.editText!!.text.toString())
                .autoDisposeWithActivity(this)
                .subscribe({
                    // The analytics event is recorded only after the request succeeds.
                    AnalyticsTracker.trackTutorFormSubmitted()

                    isSubmitting = false
                    hideContactProgress()
                    // RESULT_OK tells the calling activity that the request was sent.
                    setResult(Activity.RESULT_OK)
                    finish()
                }, {
                    // The flag is reset so the user can edit the form and tap again; the screen
                    // stays open.
                    isSubmitting = false
                    hideContactProgress()
                    // The throwable's own message is shown when it has one; otherwise the generic
                    // text is used.
                    val message = it?.message ?: "Uh oh! Looks like there was an issue sending your request. Please try again later."
                    Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
                })
    }

    private fun hideContactProgress() {
        progressDialog?.dismiss()
    }

    private fun isValidEmail(email: CharSequence?): Boolean {
        // An empty or null value fails before the pattern runs; otherwise the whole string must
        // match Patterns.EMAIL_ADDRESS.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // The checks run in field order and only the first failure is reported. For example, a blank
    // last name together with a bad email shows only the last-name message. Blank here includes
    // whitespace-only text.
    private fun hasInvalidFields(): Boolean {
        var message: String? = null

        when {
            textFirstName.editText!!.text.toString().isBlank() -> message = "First name field required. Please update it and try again."
            textLastName.editText!!.text.toString().isBlank() -> message = "Last name field required. Please update it and try again."
            !isValidEmail(textEmail.editText!!.text.toString()) -> message = "A valid email address is required. Please update it and try again."
            // Only the length is checked, so "1234" fails while "abcde" or "123456" passes.
            textZipCode.editText!!.text.toString().length < 5 -> message = "A valid zip code is required. Please update it and try again."
        }

        if (message != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()
        }

        // Returns true exactly when a message was shown, which is the signal that stops
        // submitContactRequest.
        return message != null
    }

    companion object {
        fun newIntent(context: Context, tutor: WyzantTutor): Intent {
            val intent = Intent(context, WyzantContactTutorActivity::class.java)
            intent.putExtra("contact_tutor", tutor)
            return intent
        }
    }
}
