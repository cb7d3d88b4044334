package com.cyriro.core

import com.parse.ParseExtended
import com.parse.ParseObject
import org.json.JSONObject

/**
 * Converts the JSON object to a ParseObject.
 */
fun <T : ParseObject> JSONObject.toParseObject(defaultClassName: String): T {
    return ParseExtended.fromJSON(this, defaultClassName)
}
