/*
 * Pairs one ParseCloudExam with a list of ParseCloudAnswer values under the keys exam and answers.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RecordQuizAnswersRequest(
    @Json(name = "exam") val exam: ParseCloudExam,
    @Json(name = "answers") val answers: List<ParseCloudAnswer>,
)
