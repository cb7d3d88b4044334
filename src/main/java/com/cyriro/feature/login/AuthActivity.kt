/*
 * Runs the email and social sign-in and sign-up screen. The AuthConfiguration held in `mode`
 * decides which fields and buttons show, and applyMode redraws the views each time mode changes.
 * The email flow starts at checkEmail, which asks AccountManager whether the address has an
 * account and switches to login or sign-up. Login then goes through AccountManager.logIn and
 * syncUser, and sign-up through AccountManager.signUp and registerUser. Facebook and Twitter
 * logins go through the Parse helpers and meet in handleSocialLogin. One shared progressDialog
 * spans all flows, and subscriptions are tied to the activity with autoDisposeWithActivity.
 */
package com.cyriro.feature.login

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.commit451.teleprinter.Teleprinter
import com.google.android.material.snackbar.Snackbar
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.facebook.ParseFacebookUtils
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.ceh.R
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.SocialAccountManager
import com.cyriro.account.UrlOpener
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.BaseActivity
import com.cyriro.core.autoDisposeWithActivity
import com.cyriro.core.clearTask
import com.cyriro.data.store.AccountManager
import com.cyriro.dialog.LoadingDialog
import com.cyriro.error.NoInternetException
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.feature.onboarding.OnboardingCreateAccountActivity
import com.cyriro.ui.DialogFactory
import com.cyriro.ui.FieldValidator
import com.cyriro.update.UpdateManager

import kotlinx.android.synthetic.main.activity_auth.*
import timber.log.Timber

class AuthActivity : BaseActivity() {

    companion object {

        /**
         * Builds the launch intent. The mode string is read back in initView and passed to
         * AuthConfiguration.fromMode; it defaults to "sign up" when the caller omits it.
         */
        fun createIntent(context: Context, mode: String = "sign up"): Intent {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra("mode", mode)
            return intent
        }
    }

    private lateinit var teleprinter: Teleprinter

    /**
     * Held so that at most one loading dialog exists at a time, with null meaning none is showing.
     * Only showProgressDialog and dismissProgressDialog write it.
     */
    private var progressDialog: LoadingDialog? = null

    /**
     * Current screen configuration; it is replaced by loginMode or signUpMode and then redrawn
     * with applyMode.
     */
    private var mode: AuthConfiguration = AuthConfiguration.defaultConfig()

    /**
     * Signed-out users may open this screen, since its job is signing them in.
     */
    override fun requiresAuth(): Boolean {
        return false
    }

    override fun createRootView(inflater: LayoutInflater,
                                container: ViewGroup?,
                                savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_auth, container, false)
    }

    override fun initView(rootView: View, savedInstanceState: Bundle?) {
        teleprinter = Teleprinter(this)

        // getStringExtra returns null when the extra is absent, and fromMode receives that value
        // as is.
        val consumedMode = intent.getStringExtra("mode")
        mode = AuthConfiguration.fromMode(consumedMode)

        Timber.d("Configuring for mode $consumedMode")

        applyMode()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The keyboard action on the email field runs the account lookup; on the password field it
        // runs the login attempt.
        textEmail.editText?.setOnEditorActionListener { _, _, _ ->
            checkEmail() != null
        }
        textPassword.editText?.setOnEditorActionListener { _, _, _ ->
            attemptLogin() != null
        }

        buttonContinue.setOnClickListener {
            checkEmail()
        }

        buttonLogin.setOnClickListener {
            attemptLogin()
        }

        buttonCreateAccount.setOnClickListener {
            signUpWithEmail()
        }

        buttonForgotPassword.setOnClickListener {
            // Pre-fills the reset screen with whatever trimmed email was typed, which may be
            // empty.
            val email = emailText
            val intent = ResetPasswordActivity.createIntent(this, email = email)
            startActivity(intent)

            AnalyticsTracker.trackForgotPassword()
        }

        buttonFacebook.setOnClickListener {
            // The dialog is shown before handing off to Parse; handleSocialLogin dismisses it on
            // cancel or error.
            showProgressDialog()
            ParseFacebookUtils.logInWithReadPermissionsInBackground(this,
                    SocialAccountManager.getFacebookPermissions(), LogInCallback { user, exception ->
                handleSocialLogin("facebook", user, exception)
            })
        }

        buttonTwitter.setOnClickListener {
            showProgressDialog()
            ParseTwitterUtils.logIn(this, LogInCallback { user, exception ->
                handleSocialLogin("twitter", user, exception)
            })
        }

        buttonContinueWithoutSigningUp.setOnClickListener {
            loginAnonymously()
        }

        // Tapping the sign-up prompt switches from login to sign-up configuration without checking
        // the email again.
        rootSignUp.setOnClickListener {
            mode = signUpMode
            applyMode()
        }

        val urlOpener = UrlOpener(this)
        buttonTermsOfService.setOnClickListener { urlOpener.openTerms() }

        buttonPrivacyPolicy.setOnClickListener { urlOpener.openPrivacyPolicy() }

        startGimbal()
    }

    /**
     * Dismissing here covers every path that calls finish, so the dialog is not left on a
     * finishing window.
     */
    override fun finish() {
        dismissProgressDialog()

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results so the Facebook login started in initView can complete and
        // call its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        stopGimbal()

        super.onDestroy()
    }

    /**
     * The `!!` assumes the email field has an EditText. Trimming keeps stray spaces out of
     * lookups, login and sign-up.
     */
    private val emailText: String
        get() = textEmail.editText!!.text.toString().trim()

    /**
     * Built from the current mode with copy, so fields not listed here, such as showBackButton and
     * isAnonymous, carry over unchanged.
     */
    private val loginMode: AuthConfiguration
        get() = mode.copy(showLoginButton = true,
                title = "Welcome back!",
                showPassword = true,
                showContinueButton = false,
                isLoginMode = true)

    private val signUpMode: AuthConfiguration
        get() = mode.copy(title = "Let's get studying!",
                showPassword = true,
                showContinueButton = false,
                isLoginMode = false,
                showCreateAccountButton = true)

    /**
     * Each view's visibility is set in both directions, so one call after any mode change fully
     * redraws the screen. For example, with isLoginMode true the description, legal links and
     * anonymous button hide, while forgot-password and the sign-up prompt show.
     */
    private fun applyMode() {
        if (mode.showBackButton) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_slate_24dp)
        }

        textTitle.text = mode.title
        textDescription.visibility = if (mode.isLoginMode) View.GONE else View.VISIBLE
        textPassword.visibility = if (mode.showPassword) View.VISIBLE else View.GONE
        buttonContinueWithoutSigningUp.visibility =
                if (mode.isAnonymous || mode.isLoginMode) View.GONE else View.VISIBLE
        buttonForgotPassword.visibility = if (mode.isLoginMode) View.VISIBLE else View.GONE
        buttonContinue.visibility = if (mode.showContinueButton) View.VISIBLE else View.GONE
        buttonCreateAccount.visibility = if (mode.showCreateAccountButton) View.VISIBLE else View.GONE
        buttonLogin.visibility = if (mode.showLoginButton) View.VISIBLE else View.GONE
        textPassword.hint = if (mode.isLoginMode) "Password" else "Create Password"
        rootSignUp.visibility = if (mode.isLoginMode) View.VISIBLE else View.GONE
        rootLegal.visibility = if (mode.isLoginMode) View.GONE else View.VISIBLE
    }

    private fun loginAnonymously() {
        AnalyticsTracker.trackAnonymousOnboarding()

        showProgressDialog()

        // Creates an anonymous user and then saves its state. Onboarding opens with isNewUser
        // false only after both steps complete.
        AccountManager.createAnonymousUser().flatMapCompletable { SocialAccountManager.saveUserState(it) }.autoDisposeWithActivity(this).subscribe({
            openOnboarding(isNewUser = false)
        }, { throwable ->
            Timber.e(throwable)
            dismissProgressDialog()
            Snackbar.make(root, R.string.signup_error_general, Snackbar.LENGTH_SHORT).show()
        })
    }

    private fun logInWithEmail() {
        showProgressDialog()

        val email = emailText
        val password = textPassword.editText!!.text.toString()
        // On success, analytics are recorded and the user goes to syncUser, which keeps the dialog
        // up until syncing ends.
        AccountManager.logIn(this, email, password).autoDisposeWithActivity(this).subscribe({
            AnalyticsTracker.trackEmailLoginScreen(!mode.isAnonymous)
            syncUser(it)
        }, {
            // In login mode canSignUp is true, so an unknown email falls back to sign-up instead
            // of showing an error.
            handleLoginError(it, mode.isLoginMode)
        })
    }

    private fun syncUser(user: ParseUser) {
        // showProgressDialog does nothing if a dialog already exists, so calling it again here
        // does not stack dialogs.
        showProgressDialog()
        SocialAccountManager.logIn(user, App.instance.contentUpdater).autoDisposeWithActivity(this).subscribe({
            finishLogin(true)
        }, { error ->
            Timber.e(error)
            Timber.log(1337, RuntimeException("User failed to sync during sign in"))
            // A user who signed in but failed to sync is logged out, so the app is not left half
            // signed in.
            logOutAfterFailedSync()
        })
    }

    /**
     * Both outcomes look the same to the user: the dialog closes and a login-failed message
     * appears.
     */
    private fun logOutAfterFailedSync() {
        SocialAccountManager.logOut().autoDisposeWithActivity(this).subscribe({
            dismissProgressDialog()
            Snackbar.make(root, R.string.login_failed, Snackbar.LENGTH_SHORT).show()
        }, { error ->
            Timber.e(error)
            Timber.log(1337, RuntimeException("User failed to sign out after failed sync"))
            dismissProgressDialog()
            Snackbar.make(root, R.string.login_failed, Snackbar.LENGTH_SHORT).show()
        })
    }

    private fun registerUser(user: ParseUser) {
        showProgressDialog()
        // Success opens onboarding as a new user; the dialog is then closed by finish.
        SocialAccountManager.signUp(user).autoDisposeWithActivity(this).subscribe({
            openOnboarding()
        }, { throwable ->
            Timber.e(throwable)
            dismissProgressDialog()
            Snackbar.make(root, R.string.signup_error_general, Snackbar.LENGTH_SHORT).show()
        })
    }

    private fun openOnboarding(isNewUser: Boolean = true) {
        val intent = OnboardingCreateAccountActivity.createIntent(this, isNewUser)
        startActivity(intent)
        // finish runs after startActivity, which drops this screen from the back stack and
        // dismisses the dialog.
        finish()
    }

    /**
     * Connectivity is checked first, so an offline attempt shows the network message without
     * calling AccountManager.
     */
    private fun signUpWithEmail() {
        AnalyticsTracker.trackEmailSignUpScreen(mode.isAnonymous)

        if (!ConnectivityChecker.isConnected(this)) {
            handleSignUpError(NoInternetException())
        } else {
            showProgressDialog()
            val email = emailText
            val password = textPassword.editText!!.text.toString()
            // The email is passed in two argument positions of the sign-up call.
            AccountManager.signUp(email, password, email).autoDisposeWithActivity(this).subscribe({ user ->
                Timber.d("User signed up with email")
                registerUser(user)
            }, { exception ->
                handleSignUpError(exception)
            })
        }
    }

    /**
     * Maps errors to a message: a taken username or email gives the in-use text,
     * NoInternetException gives the network text, and anything else gives the general text.
     */
    private fun handleSignUpError(throwable: Throwable) {
        Timber.e(throwable)
        dismissProgressDialog()
        var message = getString(R.string.signup_error_general)
        if (throwable is ParseException) {
            when (throwable.code) {
                ParseException.USERNAME_TAKEN, ParseException.EMAIL_TAKEN -> {
                    message = getString(R.string.signup_error_email_in_use)
                }
            }
        } else if (throwable is NoInternetException) {
            message = getString(R.string.network_connection_required)
        }
        Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * An EMAIL_NOT_FOUND error can be handled by starting sign-up instead of showing a message.
     * When that happens, handled stops the snackbar.
     */
    private fun handleLoginError(throwable: Throwable, canSignUp: Boolean) {
        Timber.e(throwable)

        dismissProgressDialog()
        var message = getString(R.string.login_error)
        var handled = false
        if (throwable is ParseException) {
            // No account for this email yet, so create one instead
            if (throwable.code == ParseException.EMAIL_NOT_FOUND && canSignUp) {
                // signUpWithEmail shows its own dialog, since this method has already dismissed
                // the previous one.
                signUpWithEmail()
                handled = true
            }
        } else if (throwable is NoInternetException) {
            message = getString(R.string.network_connection_required)
        }
        if (!handled) {
            Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Chooses between navigating at once and running an update check first. The check gets the
     * dialog returned by showProgressDialog, which is null if a dialog is already showing.
     */
    private fun finishLogin(isLogin: Boolean) {
        if (isLogin) {
            navigateToDashboard()
        } else if (!mode.isAnonymous) {
            UpdateManager.checkForUpdates(this, showProgressDialog()) {
                navigateToDashboard()
            }
        } else {
            navigateToDashboard()
        }
    }

    /**
     * Returns the new dialog, or null when one already exists or the activity is finishing, so no
     * dialog is attached to a closing activity.
     */
    private fun showProgressDialog(): Dialog? {
        if (progressDialog == null && !isFinishing) {
            progressDialog = DialogFactory.showLoading(this)
            return progressDialog
        }
        return null
    }

    private fun dismissProgressDialog() {
        // Clearing the field lets the next showProgressDialog create a fresh dialog.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Hides the keyboard and requires both email and password. In anonymous mode it shows the
     * login warning and logs in only if the user confirms.
     */
    private fun attemptLogin() {
        teleprinter.hideKeyboard()
        if (!FieldValidator.validateRequired(getString(R.string.required_field), textEmail,
                textPassword)) {
            return
        }

        if (mode.isAnonymous) {
            MaterialDialog.Builder(this)
                    .title(R.string.warning)
                    .content(R.string.login_warning)
                    .positiveText(R.string.continue_)
                    .onPositive { _, _ -> logInWithEmail() }
                    .negativeText(R.string.cancel)
                    .show()
        } else {
            logInWithEmail()
        }
    }

    /**
     * Only the email is required here, and the inline spinner is hidden on both outcomes.
     */
    private fun checkEmail() {
        if (!FieldValidator.validateRequired(getString(R.string.required_field), textEmail)) {
            return
        }

        progressEmail.visibility = View.VISIBLE
        val email = emailText
        AccountManager.checkAccountExists(email).autoDisposeWithActivity(this).subscribe({
            progressEmail.visibility = View.GONE

            // An existing account switches to login mode and shows a hint that hides itself after
            // 5000 ms; otherwise the screen switches to sign-up.
            mode = if (it) {
                textAlreadyHaveAccount.visibility = View.VISIBLE
                textAlreadyHaveAccount.postDelayed({
                    textAlreadyHaveAccount.visibility = View.GONE
                }, 5000)
                loginMode
            } else {
                signUpMode
            }
            applyMode()
        }, {
            progressEmail.visibility = View.GONE

            Timber.e(it)
            snackbar(getString(R.string.network_connection_required))
        })
    }

    /**
     * Parse reports three outcomes: an exception, a null user when the login is canceled, or a
     * user whose isNew flag picks registration or sync.
     */
    private fun handleSocialLogin(provider: String, user: ParseUser?, exception: ParseException?) {
        if (exception != null) {
            Timber.e(exception)
            dismissProgressDialog()
            snackbar("Unable to start login")
        } else if (user == null) {
            Timber.d("User canceled their login")
            dismissProgressDialog()
        } else if (user.isNew) {
            Timber.d("User signed up and logged in through social")
            registerUser(user)
            trackSocialLogin(provider)
        } else {
            Timber.d("user signed in through social")
            syncUser(user)
            trackSocialLogin(provider)
        }
    }

    /**
     * Provider strings other than the two listed record nothing.
     */
    private fun trackSocialLogin(provider: String) {
        when (provider) {
            "facebook" -> {
                AnalyticsTracker.trackFacebookLogin(!mode.isAnonymous)
            }
            "twitter" -> {
                AnalyticsTracker.trackTwitterLogin(!mode.isAnonymous)
            }
        }
    }

    private fun navigateToDashboard() {
        // Sets RESULT_OK for a caller waiting on this activity and finishes it. It then launches
        // the dashboard with the clearTask extension applied to the intent.
        setResult(Activity.RESULT_OK)
        finish()
        val intent = DashboardActivity.createIntent(this)
        intent.clearTask()
        startActivity(intent)
    }
}
