/*
 * Holds an exam date and an exam type under the JSON keys examDate and examType.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudQotdExam(
    @Json(name = "examDate") val examDate: Date,
    @Json(name = "examType") val examType: String,
)
