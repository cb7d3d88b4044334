/*
 * String helpers; isLowerCase is true for an empty string and false if any digit, space or
 * uppercase character is present.
 */
package com.cyriro.core

val String.isLowerCase: Boolean
    get() = this.toCharArray().all { it.isLowerCase() }
fun String.toIntOrFallback(fallback: Int): Int = toIntOrNull() ?: fallback
