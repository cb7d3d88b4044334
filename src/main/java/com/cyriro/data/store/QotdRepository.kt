/*
 * Records, reports and fetches question-of-the-day answers for the signed-in user. Each method
 * wraps blocking work in a deferred Rx source, so nothing runs until subscription, and then on
 * whatever scheduler the caller chooses. Submitting turns a Question into Parse cloud objects and
 * hands them to AnswerRepository. The stats path joins stored QotD answer records to cached
 * questions and metrics by question serial. Fetching calls the cloud function, then marks the
 * returned question's cached metric as viewed and saves it before emitting.
 */
package com.cyriro.data.store

import com.cyriro.App
import com.cyriro.account.FlaggedQuestions
import com.cyriro.api.parse.FetchQotdResponse
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudQotdExam
import com.cyriro.api.parse.ParseCloudQuestion
import com.cyriro.core.toJSONObject
import com.cyriro.data.Question
import com.cyriro.model.MetricsResult
import com.cyriro.model.QotdResult
import com.cyriro.model.QuestionRecord
import com.cyriro.sorting.SortOrderComparator
import io.reactivex.Completable
import io.reactivex.Single
import java.util.ArrayList
import java.util.Date
import org.json.JSONObject

object QotdRepository : BaseRepository() {

    /**
     * The flagged state is read inside defer, so it reflects FlaggedQuestions at subscription
     * time, not when this method is called; the answer is built with a literal true as its third
     * argument for every QotD submission.
     */
    fun submitAnswer(question: Question, answer: String, isCorrect: Boolean, dateAnswered: Date): Completable {
        return Completable.defer {
            val flagged = FlaggedQuestions.isFlagged(question.serial)

            val qotdExam = ParseCloudQotdExam(dateAnswered, appId)
            val parseQuestion = ParseCloudQuestion(question.isClassic, flagged, question.isFree, question.knowledgeArea, question.serial)
            val answerRecord = ParseCloudAnswer(dateAnswered, isCorrect, true, answer, parseQuestion)

            AnswerRepository.recordQotdAnswer(qotdExam, answerRecord)
            Completable.complete()
        }
    }

    fun loadAnswerStats(sortId: Int): Single<MetricsResult> {
        return Single.defer {
            // Only records whose isQotDAnswer is set are kept; every other answer record is
            // dropped before the join.
            val answerSet = AnswerRepository.loadRecords().blockingGet().filter { it.isQotDAnswer }
            val answers = ArrayList<AnswerRecord>(answerSet)

            val questionMap: Map<String, Question> = QuestionCache.allQuestions.blockingGet()
            val metrics: Map<String, QuestionMetrics> = QuestionMetricsCache.loadCachedMetrics().blockingGet()

            val questionResults = ArrayList<QuestionRecord>()
            for (answer in answers) {
                // Answers are joined to questions and metrics by serial; for example, three QotD
                // answers where one serial has no cached question yield two QuestionRecords.
                val question = questionMap[answer.questionSerial]
                val metric = metrics[answer.questionSerial]

                // Records without a matching question or metric are skipped
                if (question != null && metric != null) {
                    val result = QuestionRecord(question, answer, metric)
                    questionResults.add(result)
                }
            }

            // This takes viewed metrics from the whole cache, not just the ones matched to a QotD
            // answer above.
            val viewedMetrics = metrics.values.filter { it.isViewed }

            // The sort happens in place after the join, using the order that sortId selects.
            questionResults.sortWith(SortOrderComparator(sortId))
            Single.just(MetricsResult(viewedMetrics, questionResults))
        }
    }

    fun fetchQuestionOfTheDay(): Single<QotdResult> {
        return Single.defer {
            // A missing value makes the Single fail rather than emit; the checks below test the
            // session token first, so each failure carries one message naming the first null
            // found.
            val sessionToken: String? = AccountManager.loadCurrentUser()?.sessionToken
            val userAppMetadata: UserAppMetadata? = AccountManager.appMetadata
            val cloudFolder: String? = App.instance.config.cloudFolder
            val currentContentVersion: String? = userAppMetadata?.currentContentVersion

            if (sessionToken != null && userAppMetadata != null && cloudFolder != null && currentContentVersion != null) {
                val userId: String = userAppMetadata.userId
                // For example, cloudFolder "Exams" and version "2.1.0" give the key "exams/2.1.0".
                val compositeKey = "$cloudFolder/$currentContentVersion".toLowerCase()
                val jsonResult = App.instance.parseCloud.fetchQotD(sessionToken, userId, compositeKey).blockingGet()
                val json: JSONObject = jsonResult.toJSONObject()
                val result: FetchQotdResponse = FetchQotdResponse.parse(json)
                val question: Question = result.question.toQuestion()

                // Update the dateViewed field of this question
                val metricMap: Map<String, QuestionMetrics> = QuestionMetricsCache.loadCachedMetrics().blockingGet()
                // getValue throws NoSuchElementException when the cache has no metric for the
                // returned serial, and that exception becomes the Single's error.
                val metric: QuestionMetrics = metricMap.getValue(result.question.serial)
                metric.isViewed = true
                // lastSeen and qotdDate each get their own Date(), so they can differ by a few
                // milliseconds.
                metric.lastSeen = Date()
                metric.qotdDate = Date()
                QuestionMetricsCache.saveMetric(metric)
                Single.just(QotdResult(question, metric))
            } else if (sessionToken == null) {
                throw RuntimeException("Session token is null")
            } else if (userAppMetadata == null) {
                throw RuntimeException("UserAppMetadata doesn't exist")
            } else if (cloudFolder == null) {
                throw RuntimeException("Could not generate compositeKey due to null cloudFolder")
            } else {
                throw RuntimeException("Could not generate compositeKey due to null contentVersion")
            }
        }
    }
}
