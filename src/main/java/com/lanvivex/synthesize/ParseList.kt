/*
 * Helpers for list fields on a ParseObject: reads give a new empty list when the key is absent or
 * null, and add or remove write the edited list back with put.
 */
package com.lanvivex.synthesize

import com.parse.ParseObject

fun <T : Any> ParseObject.getListOrEmpty(key: String): MutableList<T> {
    val currentList: MutableList<T> =
        if (containsKey(key)) getList<T>(key) ?: mutableListOf()
        else mutableListOf()

    return currentList
}

fun <T : Any> ParseObject.addToList(key: String, o: T) {
    val currentList = this.getListOrEmpty<T>(key)
    currentList.add(o)
    put(key, currentList)
}

fun <T : Any> ParseObject.removeFromList(key: String, o: T) {
    val currentList = this.getListOrEmpty<T>(key)
    currentList.remove(o)
    put(key, currentList)
}
