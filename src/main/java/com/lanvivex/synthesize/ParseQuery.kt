/*
 * Gathers all results of a ParseQuery by repeated 1000-row pages; the Single wrapper defers the
 * blocking fetch until subscription.
 */
package com.lanvivex.synthesize

import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single

private const val ACTUAL_MAX_LIMIT = 1000

fun <T : ParseObject> ParseQuery<T>.maxLimit(): ParseQuery<T> {
    setLimit(ACTUAL_MAX_LIMIT)
    return this
}

@Throws(ParseException::class)
fun <T : ParseObject> ParseQuery<T>.findAllOrEmpty(): List<T> {
    this.maxLimit()

    val allObjects = mutableListOf<T>()

    try {
        while (true) {
            val objects = this.find()
            allObjects.addAll(objects)
            // A page smaller than the limit is the last one
            if (objects.size < ACTUAL_MAX_LIMIT) {
                break
            }
            // Skip grows by 1000 per page; 2500 results arrive as 1000, 1000, 500, and the query
            // keeps the changed limit and skip.
            this.setSkip(this.skip + ACTUAL_MAX_LIMIT)
        }
    } catch (e: ParseException) {
        // OBJECT_NOT_FOUND returns the pages gathered so far, possibly none; other errors are
        // rethrown.
        if (e.code != ParseException.OBJECT_NOT_FOUND) {
            throw e
        }
    }

    return allObjects
}

fun <T : ParseObject> ParseQuery<T>.findAllOrEmptyAsSingle(): Single<List<T>> {
    return Single.defer {
        Single.just(this.findAllOrEmpty())
    }
}
