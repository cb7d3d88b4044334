/*
 * Holds the user's receipts in memory. A fetch replaces the list with the Receipt rows whose user
 * pointer is the given user, and clearing empties it.
 */
package com.cyriro.data.store

import com.lanvivex.synthesize.findAllOrEmpty
import com.parse.ParseQuery
import io.reactivex.Completable

/** The receipts of the user's purchases, as the backend keeps them. */
object SubscriptionCache {
    var receipts: List<Receipt> = emptyList()
        private set

    fun fetchSubscriptions(user: User): Completable = Completable.fromAction {
        // The blocking query runs only when the Completable is subscribed, and then the list is
        // replaced whole.
        receipts = ParseQuery.getQuery(Receipt::class.java).whereEqualTo("user", user).findAllOrEmpty()
    }

    fun refresh(user: User): Completable = fetchSubscriptions(user)

    fun clearSubscriptions() {
        receipts = emptyList()
    }
}
