package com.parse

import org.json.JSONObject

/** Reaches the Parse SDK members that are package-private in this version. */
object ParseExtended {
    fun getUserAuthData(user: ParseUser): Map<String, Map<String, String>> = user.authData

    fun hasParseBeenInitialized(): Boolean = Parse.isInitialized()

    fun <T : ParseObject> fromJSON(json: JSONObject, defaultClassName: String): T =
        ParseObject.fromJSON(json, defaultClassName, ParseDecoder.get())
}
