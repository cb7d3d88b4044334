/*
 * Turns the JSON returned by the fetchQotD cloud function into a question and, when present, an
 * answer record. The question is read from result.question through a Moshi adapter. The answer is
 * read from result.answer as a TEPAnswerRecord object.
 */
package com.cyriro.api.parse

import com.cyriro.core.toParseObject
import com.cyriro.data.store.AnswerRecord
import com.cyriro.shared.json.moshi
import org.json.JSONObject

data class FetchQotdResponse(
        val question: ParseCloudExamData,
        val answer: AnswerRecord?
) {
    companion object {
        fun parse(jsonObject: JSONObject): FetchQotdResponse {
            val resultJson = jsonObject.getJSONObject("result")
            val adapter = moshi.adapter(ParseCloudExamData::class.java)
            val questionJson = resultJson.getJSONObject("question")
            val question = adapter.fromJson(questionJson.toString())!!

            // A missing answer key gives null. A present key must hold an object, or getJSONObject
            // throws JSONException.
            val answer: AnswerRecord? = if (resultJson.has("answer")) {
                val answerJson = resultJson.getJSONObject("answer")
                answerJson.toParseObject<AnswerRecord>("TEPAnswerRecord")
            } else {
                null
            }

            return FetchQotdResponse(question, answer)
        }
    }
}
