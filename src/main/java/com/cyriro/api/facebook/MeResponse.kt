/*
 * Moshi model of a JSON object with optional name and id strings, both null when absent.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
        @Json(name = "name")
        val name: String? = null,
        @Json(name = "id")
        val id: String? = null
)
