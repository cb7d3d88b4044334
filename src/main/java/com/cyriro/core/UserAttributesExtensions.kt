/*
 * Stores a date as a custom user attribute in whole seconds.
 */
package com.cyriro.core

import io.intercom.android.sdk.UserAttributes
import java.util.Date

fun UserAttributes.Builder.withCustomDateAttribute(key: String, date: Date?): UserAttributes.Builder {
    return if (date != null) {
        // Milliseconds are divided by 1000 with integer division, so 1500 ms becomes 1.
        withCustomAttribute(key, date.time / 1000)
    } else {
        // A null date still sets the key, with a null value.
        withCustomAttribute(key, null)
    }
}
