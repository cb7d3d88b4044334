/*
 * Carries three boolean flags and two strings for a question; its adapter rejects any of the five
 * keys being missing or null.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ParseCloudQuestion(
    @Json(name = "isClassic") val isClassic: Boolean,
    @Json(name = "isFlagged") val isFlagged: Boolean,
    @Json(name = "isSpecial") val isSpecial: Boolean,
    @Json(name = "knowledgeArea") val knowledgeArea: String,
    @Json(name = "questionSerial") val questionSerial: String,
)
