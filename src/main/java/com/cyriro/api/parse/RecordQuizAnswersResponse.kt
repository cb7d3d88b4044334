/*
 * Reads the result of the recordQuizAnswers cloud function: a list of answer records, the exam,
 * its history entry and a list of question metrics. Each piece is pulled from result by key and
 * turned into a Parse object of the matching TEP class through toParseObject. All four keys are
 * required. A missing key or a wrong type throws JSONException and aborts the whole parse.
 */
package com.cyriro.api.parse

import com.cyriro.core.toParseObject
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.Exam
import com.cyriro.data.store.ExamHistory
import com.cyriro.data.store.QuestionMetrics
import org.json.JSONObject

data class RecordQuizAnswersResponse(
        val answers: List<AnswerRecord>,
        val exam: Exam,
        val examHistory: ExamHistory,
        val questionMetrics: List<QuestionMetrics>
) {
    companion object {
        fun parse(jsonObject: JSONObject): RecordQuizAnswersResponse {
            val resultJson = jsonObject.getJSONObject("result")

            // Parse answers
            val answersJson = resultJson.getJSONArray("answers")
            // Walks the array by index and keeps JSON order. An empty array gives an empty list,
            // and any element that is not an object throws.
            val answers: List<AnswerRecord> = (0 until answersJson.length()).map { i ->
                val answerJson = answersJson.getJSONObject(i)
                answerJson.toParseObject<AnswerRecord>("TEPAnswerRecord")
            }

            // Parse exam
            val examJson = resultJson.getJSONObject("exam")
            val exam = examJson.toParseObject<Exam>("TEPExam")

            // Parse examHistory
            val examHistoryJson = resultJson.getJSONObject("examHistory")
            val examHistory = examHistoryJson.toParseObject<ExamHistory>("TEPExamHistory")

            // Parse questionMetrics
            val questionMetricsJson = resultJson.getJSONArray("questionMetrics")
            // Nothing ties metrics to answers by count or position, so the two lists may differ in
            // length.
            val questionMetrics: List<QuestionMetrics> = (0 until questionMetricsJson.length()).map { i ->
                val questionMetricJson = questionMetricsJson.getJSONObject(i)
                questionMetricJson.toParseObject<QuestionMetrics>("TEPQuestionMetrics")
            }

            return RecordQuizAnswersResponse(answers, exam, examHistory, questionMetrics)
        }
    }
}
