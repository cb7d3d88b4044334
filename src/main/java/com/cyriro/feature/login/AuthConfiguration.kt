/*
 * Describes which controls and title an auth screen shows, with a fixed set of named presets
 * looked up by mode string. Each variant copies one of two base presets and overrides a few
 * fields.
 */
package com.cyriro.feature.login

data class AuthConfiguration(
  val isAnonymous: Boolean,
  val isLoginMode: Boolean,
  val showBackButton: Boolean,
  val title: String,
  val showPassword: Boolean,
  val showContinueButton: Boolean,
  val showLoginButton: Boolean,
  val showCreateAccountButton: Boolean
) {
  companion object {
    fun defaultConfig(): AuthConfiguration {
      return studying
    }

    /**
     * Lookup is an exact, case-sensitive key match, so an unknown mode such as "Login" throws
     * instead of falling back to the default.
     */
    fun fromMode(mode: String): AuthConfiguration {
      return modes[mode] ?: throw IllegalStateException("Config not known for $mode")
    }

    private val studying = AuthConfiguration(
        isAnonymous = false,
        isLoginMode = false,
        showBackButton = true,
        title = "Let's get studying!",
        showPassword = false,
        showContinueButton = true,
        showLoginButton = false,
        showCreateAccountButton = false
    )

    private val login = AuthConfiguration(
        isAnonymous = false,
        isLoginMode = true,
        showBackButton = true,
        title = "Welcome back!",
        showPassword = true,
        showContinueButton = false,
        showLoginButton = true,
        showCreateAccountButton = false
    )

    /**
     * References studying and login, so it must stay declared after them because companion
     * properties initialize in declaration order.
     */
    private val modes = mapOf(
        "sign up" to studying,
        "sign up deferred" to studying.copy(isAnonymous = true),
        "sign up logged out" to studying.copy(isAnonymous = true, showBackButton = false),
        "login" to login,
        "login reauth" to login.copy(isAnonymous = true, showBackButton = false, title = "Please sign in again to continue")
    )
  }
}
