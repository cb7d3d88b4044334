/*
 * Appends a string to a list only when it has non-blank text.
 */
package com.cyriro.account

object ListBuilder {
    fun addIfPresent(list: MutableList<String>, value: String?) {
        if (!value.isNullOrBlank()) list.add(value)
    }
}
