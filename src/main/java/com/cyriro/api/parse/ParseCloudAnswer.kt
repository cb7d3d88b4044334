/*
 * Holds one answer read from JSON: when it was given, whether it was correct, the isQotdAnswer
 * flag, the chosen text and its nested question.
 */
package com.cyriro.api.parse

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class ParseCloudAnswer(
    @Json(name = "answeredAt")
    val answeredAt: Date,
    @Json(name = "isCorrectAnswer")
    val isCorrectAnswer: Boolean,
    @Json(name = "isQotDAnswer")
    val isQotdAnswer: Boolean,
    @Json(name = "selectedAnswerText")
    val selectedAnswerText: String,
    @Json(name = "question")
    val question: ParseCloudQuestion
)
