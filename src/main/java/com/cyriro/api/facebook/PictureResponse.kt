/*
 * Moshi model of a picture object whose nested data holds a url. The url property flattens this
 * and yields null when either level is missing.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PictureResponse(
        @Json(name = "data")
        val data: Data? = null
) {

    val url: String?
        get() = data?.url

    @JsonClass(generateAdapter = true)
    data class Data(
            @Json(name = "url")
            val url: String? = null
    )
}
