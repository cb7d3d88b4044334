/*
 * Moshi model of a user JSON object. Each field is an optional string defaulting to null, with
 * first_name and last_name mapped to camel-case properties.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserResponse(
        @Json(name = "email")
        val email: String? = null,
        @Json(name = "id")
        val id: String? = null,
        @Json(name = "name")
        val name: String? = null,
        @Json(name = "first_name")
        val firstName: String? = null,
        @Json(name = "last_name")
        val lastName: String? = null
)
