package com.cyriro.feature.login

data class AuthConfiguration(
  val isDeferred: Boolean,
  val isLogin: Boolean,
  val showBack: Boolean,
  val titleMessage: String,
  val showTextPassword: Boolean,
  val showContinueButton: Boolean,
  val showLoginButton: Boolean,
  val showCreateAccountButton: Boolean
) {
  companion object {
    fun getDefault(): AuthConfiguration {
      return studying
    }

    fun forMode(mode: String): AuthConfiguration {
      return modes[mode] ?: throw IllegalStateException("Config not known for $mode")
    }

    private val studying = AuthConfiguration(
        isDeferred = false,
        isLogin = false,
        showBack = true,
        titleMessage = "Let's get studying!",
        showTextPassword = false,
        showContinueButton = true,
        showLoginButton = false,
        showCreateAccountButton = false
    )

    private val login = AuthConfiguration(
        isDeferred = false,
        isLogin = true,
        showBack = true,
        titleMessage = "Welcome back!",
        showTextPassword = true,
        showContinueButton = false,
        showLoginButton = true,
        showCreateAccountButton = false
    )

    private val modes = mapOf(
        "sign up" to studying,
        "sign up deferred" to studying.copy(isDeferred = true),
        "sign up logged out" to studying.copy(isDeferred = true, showBack = false),
        "login" to login,
        "login reauth" to login.copy(isDeferred = true, showBack = false, titleMessage = "Please sign in again to continue")
    )
  }
}
