package com.cyriro.core

import com.optional.core.Optional
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import io.reactivex.Single
import java.util.concurrent.Callable

/**
 * Returns the first object returned in a find operation. If no objects are found, returns an empty Optional.
 */
fun <T : ParseObject> ParseQuery<T>.getFirstOptional(): Optional<T> {
    val result: T?
    try {
        // The blocking first call reports an empty result as OBJECT_NOT_FOUND, which maps to
        // empty. Any other error is rethrown.
        result = first
    } catch (e: ParseException) {
        // No results
        return if (e.code == ParseException.OBJECT_NOT_FOUND) {
            Optional.empty()
        } else {
            throw e
        }
    }
    return Optional(result)
}

fun <T : ParseObject> ParseQuery<T>.getFirstOptionalAsSingle(): Single<Optional<T>> {
    // defer runs the blocking query on each subscription, on the subscriber's thread, and not when
    // the Single is built.
    return Single.defer(Callable { Single.just(getFirstOptional()) })
}
