/*
 * Exception with a fixed message for a password reset attempted by a non-email user.
 */
package com.cyriro.data.store

class PasswordResetException : Exception() {
    override val message: String?
        get() = "Password reset attempted for non-email user"
}
