/*
 * Twitter user fields read by Moshi. Either field stays null when absent from the JSON.
 */
package com.cyriro.api.twitter

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TwitterUser(
        @Json(name = "name") val name: String? = null,
        @Json(name = "screen_name") val screenName: String? = null
)
