/*
 * Reads the JSON returned by the recordQotDAnswer cloud function into an answer record and a
 * question metrics object, each built through toParseObject with its TEP class name.
 */
package com.cyriro.api.parse

import com.cyriro.core.toParseObject
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.QuestionMetrics
import org.json.JSONObject

data class RecordQotdAnswerResponse(
        val answer: AnswerRecord,
        val questionMetrics: QuestionMetrics
) {
    companion object {
        fun parse(jsonObject: JSONObject): RecordQotdAnswerResponse {
            // Both result.answer and result.questionMetric are required. If either is missing or
            // is not an object, getJSONObject throws JSONException and no response is built.
            val resultJson = jsonObject.getJSONObject("result")

            // Parse answer
            val answerJson = resultJson.getJSONObject("answer")
            val answer = answerJson.toParseObject<AnswerRecord>("TEPAnswerRecord")

            // Parse question metrics
            val questionMetricJson = resultJson.getJSONObject("questionMetric")
            // The JSON key is questionMetric, in the singular.
            val questionMetrics = questionMetricJson.toParseObject<QuestionMetrics>("TEPQuestionMetrics")

            return RecordQotdAnswerResponse(answer, questionMetrics)
        }
    }
}
