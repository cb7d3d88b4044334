/*
 * Pairs one ParseCloudQotdExam with one ParseCloudAnswer under the JSON keys exam and answer.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordQotdAnswerRequest(
    @Json(name = "exam") val exam: ParseCloudQotdExam,
    @Json(name = "answer") val answer: ParseCloudAnswer,
)
