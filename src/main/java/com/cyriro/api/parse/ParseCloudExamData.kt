/*
 * Holds one exam question as it arrives in JSON and turns it into the app's Question model. Moshi
 * fills each property from the JSON key named in its @Json annotation. Only the six distractor
 * fields may be null. toQuestion then gathers the distractors that are present into a list and
 * turns the two integer flags into booleans.
 */
package com.cyriro.api.parse

import com.cyriro.data.Question
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ParseCloudExamData(
    @Json(name = "answer") val answer: String,
    @Json(name = "subCategory") val subCategory: String,
    @Json(name = "type") val type: String,
    @Json(name = "explanation") val explanation: String,
    @Json(name = "serial") val serial: String,
    @Json(name = "classic") val classic: Int,
    @Json(name = "isSpecial") val isSpecial: Int,
    @Json(name = "passage") val passage: String,
    @Json(name = "distractor1") val distractor1: String?,
    @Json(name = "distractor2") val distractor2: String?,
    @Json(name = "distractor3") val distractor3: String?,
    @Json(name = "distractor4") val distractor4: String?,
    @Json(name = "distractor5") val distractor5: String?,
    @Json(name = "distractor6") val distractor6: String?,
    @Json(name = "knowledgeArea") val knowledgeArea: String,
    @Json(name = "reference") val reference: String,
    @Json(name = "question") val question: String
) {

    /**
     * A flag is true only when its value is exactly 1, so 0, 2 or -1 all give false. The answers
     * list is left empty and the three image fields are null, whatever the JSON held.
     */
    fun toQuestion(): Question {
        // Distractors keep their numbered order and null slots are dropped without leaving gaps.
        // For example, only distractor1 and distractor3 set gives the list [distractor1,
        // distractor3]. An empty string is not null, so it is kept.
        val distractors = mutableListOf<String>()
        distractor1?.let { distractors.add(it) }
        distractor2?.let { distractors.add(it) }
        distractor3?.let { distractors.add(it) }
        distractor4?.let { distractors.add(it) }
        distractor5?.let { distractors.add(it) }
        distractor6?.let { distractors.add(it) }

        return Question(
            serial = serial,
            type = type,
            isFree = (isSpecial == 1),
            isClassic = (classic == 1),
            knowledgeArea = knowledgeArea,
            subCategory = subCategory,
            question = question,
            answer = answer,
            answers = listOf(),
            explanation = explanation,
            passage = passage,
            reference = reference,
            distractors = distractors,
            questionImage = null,
            explanationImage = null,
            passageImage = null
        )
    }
}
