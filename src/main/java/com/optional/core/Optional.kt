package com.optional.core

/** A value that may be absent, for Rx streams, which can't carry null. */
class Optional<T>(private val value: T? = null) {

    val isPresent: Boolean get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    fun orNull(): T? = value

    companion object {
        fun <T> empty(): Optional<T> = Optional()
    }
}
