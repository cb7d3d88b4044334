/*
 * Holds one exam record decoded from JSON by Moshi: its date, mode number, period in seconds, type
 * string and retake flag, all non-null.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudExam(
    @Json(name = "examDate")
    val examDate: Date,
    @Json(name = "examMode")
    val examMode: Int,
    @Json(name = "examPeriodSecs")
    val examPeriodSecs: Long,
    @Json(name = "examType")
    val examType: String,
    @Json(name = "isRetake")
    val isRetake: Boolean
)
