/*
 * Parse object recording a purchase, with each property stored under a key of the same name.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseUser
import java.util.Date

@ParseClassName("Receipt")
class Receipt : ParseObject() {
    /**
     * Getters may return null, but each setter throws NullPointerException on null because of the
     * !!.
     */
    var user: ParseUser?
        get() = getParseUser("user")
        set(value) = put("user", value!!)

    var appId: String?
        get() = getString("appId")
        set(value) = put("appId", value!!)

    var sku: String?
        get() = getString("sku")
        set(value) = put("sku", value!!)

    var tier: String?
        get() = getString("tier")
        set(value) = put("tier", value!!)

    var purchaseDate: Date?
        get() = getDate("purchaseDate")
        set(value) = put("purchaseDate", value!!)
}
