package com.cyriro.error

/**
 * Indicates the user does not have an internet connection.
 */
class NoInternetException : Exception() {
    /**
     * Fixed message; the constructor takes no arguments.
     */
    override val message: String
        get() = "No internet connection"
}
