package com.cyriro.api.facebook

import f.f.a.Json
import f.f.a.JsonClass

@JsonClass(generateAdapter = true)
data class MeResponse(
        @Json(name = "name")
        val name: String? = null,
        @Json(name = "id")
        val id: String? = null
)
