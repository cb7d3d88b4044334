package com.cyriro.error

/**
 * Indicates that no user was found.
 */
class NoUserException : Exception() {
    /**
     * Fixed message; the constructor takes no arguments.
     */
    override val message: String
        get() = "No user found"
}
