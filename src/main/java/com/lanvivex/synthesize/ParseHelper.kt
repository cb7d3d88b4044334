/*
 * Thin wrappers over the Parse SDK: auth data and initialization state come from ParseExtended,
 * and saveAllEventually calls saveEventually on each object in list order.
 */
package com.lanvivex.synthesize

import com.parse.ParseExtended
import com.parse.ParseObject
import com.parse.ParseUser

object ParseHelper {
    fun getUserAuthData(user: ParseUser): Map<String, Map<String, String>> {
        return ParseExtended.getUserAuthData(user)
    }

    fun <T : ParseObject> saveAllEventually(objects: List<T>) {
        objects.forEach { it.saveEventually() }
    }

    val isParseInitialized: Boolean get() = ParseExtended.hasParseBeenInitialized()
}
