/*
 * Records quiz and question-of-the-day answers through blocking cloud calls, then updates the
 * user's app metadata, pins the results locally and keeps an in-memory list of answer records in
 * step. That list, guarded by LOCK, is the first tier for loadRecords, and the local pin is the
 * second. syncRecords refills both from the server. Both record methods throw when there is no
 * session token or app metadata.
 */
package com.cyriro.data.store

import com.cyriro.App
import com.cyriro.account.LocalCache
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudExam
import com.cyriro.api.parse.ParseCloudQotdExam
import com.cyriro.api.parse.RecordQotdAnswerRequest
import com.cyriro.api.parse.RecordQotdAnswerResponse
import com.cyriro.api.parse.RecordQuizAnswersRequest
import com.cyriro.api.parse.RecordQuizAnswersResponse
import com.cyriro.core.toJSONObject
import com.lanvivex.synthesize.findAllOrEmpty
import com.lanvivex.synthesize.findAllOrEmptyAsSingle
import io.reactivex.Single
import timber.log.Timber

object AnswerRepository : BaseRepository() {

    /**
     * Guards every read and write of cachedRecords.
     */
    private val LOCK = Any()

    /**
     * Empty means not loaded yet, so loadRecords rereads the pin instead of serving memory.
     */
    private val cachedRecords: MutableList<AnswerRecord> by lazy { mutableListOf<AnswerRecord>() }

    fun recordQuizAnswers(parseCloudExam: ParseCloudExam, parseCloudAnswers: List<ParseCloudAnswer>): Exam {
        val sessionToken = AccountManager.loadCurrentUser()?.sessionToken
        val metadata = AccountManager.appMetadata
        if (sessionToken == null) throw RuntimeException("Session token is null")
        if (metadata == null) throw RuntimeException("UserAppMetadata doesn't exist")

        // blockingGet waits on the calling thread for the cloud response.
        val json = App.instance.parseCloud.recordQuizAnswers(sessionToken, RecordQuizAnswersRequest(parseCloudExam, parseCloudAnswers))
                .blockingGet().toJSONObject()
        val parsedRequest = RecordQuizAnswersResponse.parse(json)

        // Counts the returned metrics not yet viewed before saveMetrics stores the new ones below;
        // for example, 5 metrics with 2 already viewed adds 3 to questions seen.
        val unviewedMetrics = QuestionMetricsCache
                .getMetricsByIds(parsedRequest.questionMetrics.map { it.questionSerial })
                .blockingGet()
                .filterNot { it.isViewed }
                .size
        metadata.incrementQuestionsSeen(unviewedMetrics)
        AccountManager.cacheAppMetadata(metadata)

        // Appends only to a loaded list; filling an empty one would make loadRecords serve just
        // these answers instead of reading the pin, which receives them on the next line.
        synchronized(LOCK) { if (cachedRecords.isNotEmpty()) cachedRecords.addAll(parsedRequest.answers) }
        LocalCache.pin("AnswerRecord", parsedRequest.answers)
        ExamRepository.addExam(parsedRequest.exam)
        ExamRepository.logExamHistory(parsedRequest.examHistory)
        QuestionMetricsCache.saveMetrics(parsedRequest.questionMetrics)
        return parsedRequest.exam
    }

    fun fetchRecordsForExam(exam: Exam): Single<List<AnswerRecord>> {
        return Single.defer {
            val records = ArrayList<AnswerRecord>().apply {
                loadRecords().blockingGet().forEach {
                    // A record with no exam matches only an exam whose examDate is also null.
                    val equal = it.exam?.examDate == exam.examDate
                    if (equal) add(it)
                }
            }
            Single.just(records)
        }
    }

    /**
     * Also empties the memory list, so the next loadRecords reads the pin again.
     */
    override fun reset() {
        super.reset()
        synchronized(LOCK) { cachedRecords.clear() }
    }

    fun recordQotdAnswer(parseCloudQotdExam: ParseCloudQotdExam, parseCloudAnswer: ParseCloudAnswer) {
        val sessionToken = AccountManager.loadCurrentUser()?.sessionToken
        val metadata = AccountManager.appMetadata
        if (sessionToken == null) throw RuntimeException("Session token is null")
        if (metadata == null) throw RuntimeException("UserAppMetadata doesn't exist")

        val json = App.instance.parseCloud.recordQotdAnswer(sessionToken, RecordQotdAnswerRequest(parseCloudQotdExam, parseCloudAnswer))
                .blockingGet().toJSONObject()
        val parsedRequest = RecordQotdAnswerResponse.parse(json)

        metadata.qotdAnswerDate = parsedRequest.questionMetrics.qotdDate
        metadata.incrementAttemptedQotDAnswers()
        if (parsedRequest.answer.isCorrectAnswer) metadata.incrementCorrectAnswers()
        AccountManager.cacheAppMetadata(metadata)

        // Same rule as in recordQuizAnswers: only an already loaded list is extended.
        synchronized(LOCK) { if (cachedRecords.isNotEmpty()) cachedRecords.add(parsedRequest.answer) }
        parsedRequest.answer.pin("AnswerRecord")
        QuestionMetricsCache.saveMetric(parsedRequest.questionMetrics)
    }

    /**
     * Queries the server directly, bypassing both the memory list and the pin.
     */
    fun fetchAllRecords(): Single<List<AnswerRecord>> {
        val query = AnswerRecord.createQuery(currentSession, appId)
        return query.findAllOrEmptyAsSingle()
    }

    fun loadRecords(): Single<List<AnswerRecord>> {
        return Single.defer {
            synchronized(LOCK) {
                // Serve the in-memory records, else fall back to the locally pinned ones
                if (cachedRecords.isNotEmpty()) {
                    Single.just(cachedRecords.toList())
                } else {
                    val query = AnswerRecord.createQuery(currentSession, appId)
                    // Reads only objects pinned under the label the record methods pin to.
                    query.fromPin("AnswerRecord")
                    val records = query.findAllOrEmpty().toMutableList()
                    cachedRecords.clear()
                    cachedRecords.addAll(records)
                    Single.just(records)
                }
            }
        }
    }

    /**
     * Holds LOCK through the blocking server fetch, so loadRecords and the record methods wait for
     * it; any exception is logged and turned into false rather than an error signal.
     */
    fun syncRecords(): Single<Boolean> {
        return Single.defer {
            synchronized(LOCK) {
                Timber.d("start sync answer records")
                try {
                    val start = System.currentTimeMillis()
                    val records = fetchAllRecords().blockingGet()
                    cachedRecords.clear()
                    cachedRecords.addAll(records)
                    // Keeps the pin in step with the server, so later cold loads match it.
                    LocalCache.replace("AnswerRecord", records)

                    Timber.tag("PerfMatters")
                    Timber.d("Sync answer records - ${System.currentTimeMillis() - start}ms")
                    Single.just(true)
                } catch (e: Exception) {
                    Timber.d(e)
                    Single.just(false)
                }
            }
        }
    }
}
