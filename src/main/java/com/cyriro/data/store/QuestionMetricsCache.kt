/*
 * Keeps an in-memory map of question metrics keyed by question serial. The map is backed by a
 * local pin named "QuestionMetrics" and by cloud records queried for the current session and
 * appId. loadCachedMetrics fills the map from the pin, and syncMetrics merges cloud records into
 * it and then builds default metrics for questions that have no entry. Both run under one lock and
 * set the shared synced flag; reset clears that flag and the map. The remaining methods read the
 * map or combine questions, answer records and exams into counts, blocking on other Singles inside
 * Single.defer, so the work runs only on subscription.
 */
package com.cyriro.data.store

import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.account.LocalCache
import com.cyriro.account.SubscriptionManager
import com.cyriro.billing.Tier
import com.cyriro.core.averagePercentageCorrect
import com.cyriro.core.toQuestionType
import com.cyriro.data.DashboardMetrics
import com.cyriro.data.Question
import com.cyriro.model.KnowledgeAreaProgress
import com.cyriro.model.QuestionType
import com.lanvivex.synthesize.findAllOrEmpty
import com.lanvivex.synthesize.findAllOrEmptyAsSingle
import io.reactivex.Single
import timber.log.Timber

object QuestionMetricsCache : BaseRepository() {
    /**
     * Held by loadCachedMetrics and syncMetrics so that a pin load and a cloud sync never fill the
     * map and set synced at the same time.
     */
    private val lock = Any()
    /**
     * Set after a pin load or a cloud sync. Together with a non-empty map, it lets
     * loadCachedMetrics skip the pin query.
     */
    private var synced = false
    /**
     * Keyed by questionSerial, so storing a metric with an existing serial replaces the earlier
     * one.
     */
    private val cachedQuestionMetrics by lazy { mutableMapOf<String, QuestionMetrics>() }

    /**
     * Clears both the map and the flag, so the next loadCachedMetrics call queries the pin again.
     */
    override fun reset() {
        super.reset()
        cachedQuestionMetrics.clear()
        synced = false
    }

    /**
     * Builds a fresh, unviewed metric with zero experience for the current session and appId,
     * copying the free, classic and knowledge-area values from the question.
     */
    private fun buildMetrics(question: Question) = QuestionMetrics().apply {
        questionSerial = question.serial
        knowledgeArea = question.knowledgeArea
        setUser(currentSession)
        isViewed = false
        isQotdAttempted = false
        setFreeAndSpecial(question.isFree)
        isClassic = question.isClassic
        experienceCount = 0
        setExamType(appId)
    }

    /**
     * isAccessible and type of question
     */
    private fun isAccessible(question: Question, premiumStatus: Tier) =
        when (premiumStatus) {
            // The FREE tier reaches only FREE questions, and CLASSIC reaches FREE and CLASSIC
            // questions. ULTIMATE questions are reached only by the SUBSCRIPTION and ULTIMATE
            // tiers.
            Tier.FREE -> question.toQuestionType() == QuestionType.FREE
            Tier.CLASSIC -> when (question.toQuestionType()) {
                QuestionType.FREE, QuestionType.CLASSIC -> true
                else -> false
            }
            Tier.SUBSCRIPTION -> true
            Tier.ULTIMATE -> true
        }

    private fun cacheMetric(metric: QuestionMetrics) {
        cachedQuestionMetrics[metric.questionSerial] = metric
    }

    private fun storeAll(metrics: Collection<QuestionMetrics>) =
        metrics.forEach { cacheMetric(it) }

    /**
     * Updates memory first and then pins the metric, so readers of the map see the change even
     * before the pin completes.
     */
    fun saveMetric(questionMetrics: QuestionMetrics) {
        cacheMetric(questionMetrics)
        LocalCache.pin("QuestionMetrics", questionMetrics)
    }

    /**
     * Drops every in-memory metric and replaces it with a default one per question, pinned in the
     * background. Earlier progress held in memory is lost, and previously pinned objects are not
     * unpinned here.
     */
    fun replaceWithQuestions(questions: Collection<Question>) {
        questions
            .map(QuestionMetricsCache::buildMetrics)
            .apply {
                cachedQuestionMetrics.clear()
                storeAll(this)
                ParseObject.pinAllInBackground("QuestionMetrics", this)
            }
    }

    fun saveMetrics(questionMetrics: List<QuestionMetrics>) {
        questionMetrics.forEach { cacheMetric(it) }
        LocalCache.pin("QuestionMetrics", questionMetrics)
    }

    /**
     * The flags choose which question types count. The result is true when the distinct answered
     * serials among those questions equal their number. For example, with only freeAnswered set
     * and 10 free questions, records on 10 distinct free serials give true and 9 give false. With
     * no flag set, both counts are 0, so the result is true.
     */
    fun hasAnsweredAll(freeAnswered: Boolean, classicAnswered: Boolean, ultimateAnswered: Boolean): Single<Boolean> = Single.defer {
        val questionSerials = QuestionCache.allQuestions.blockingGet().values
            .filter { question ->
                when (question.toQuestionType()) {
                    QuestionType.FREE -> freeAnswered
                    QuestionType.CLASSIC -> classicAnswered
                    QuestionType.ULTIMATE -> ultimateAnswered
                }
            }.map { it.serial }

        AnswerRepository.loadRecords().blockingGet().filter { questionSerials.contains(it.questionSerial) }
            .distinctBy { it.questionSerial }
            .let { Single.just(it.size == questionSerials.size) }
    }

    /**
     * Decides from the metric's own flags, not the question type, so metrics unlocked by
     * prefetchUnanswered count as available on any tier.
     */
    fun isAvailableFor(metric: QuestionMetrics, premiumStatus: Tier) =
        when (premiumStatus) {
            Tier.ULTIMATE -> true
            Tier.CLASSIC -> metric.isAccessible || metric.isClassic
            Tier.SUBSCRIPTION -> true
            Tier.FREE -> metric.isAccessible
        }

    /**
     * @param count create this many new free questions
     */
    fun prefetchUnanswered(count: Int): Single<Boolean> = Single.defer {
        // Splits the cached metrics by isAccessible and unlocks up to count locked ones in map
        // order, fewer if not enough are locked. For example, count 3 with 2 locked unlocks both.
        // The objects belong to the live map, so the change shows in memory at once. Every
        // accessible metric is then saved, not just the new ones. With count 0, nothing is saved
        // and the account is untouched. The result is always true.
        loadCachedMetrics().blockingGet().values
            .groupBy { it.isAccessible }
            .let { metrics ->
                val accessibleMetrics = metrics[true].orEmpty().toMutableList()
                val notAccessibleMetrics = metrics[false].orEmpty()

                if (count > 0) {
                    for (i in 0 until count) notAccessibleMetrics
                        .getOrNull(i)
                        ?.let {
                            // unlock this metric
                            it.setFreeAndSpecial(true)
                            accessibleMetrics.add(it)
                        }

                    // Clears shouldPrefetchQuestions before caching the account metadata.
                    currentAccount.apply { shouldPrefetchQuestions = false }.apply {
                        AccountManager.cacheAppMetadata(currentAccount)
                    }

                    // save both so that they're in sync
                    saveMetrics(accessibleMetrics)
                }
            }

        Single.just(true)
    }

    fun getMetricsByIds(questionIds: Collection<String>): Single<Collection<QuestionMetrics>> = Single.defer {
        val cachedMetrics = loadCachedMetrics().blockingGet()
        // An id with no cached metric makes the !! throw; Single.defer turns that exception into
        // an error signal.
        val metrics = questionIds.map { cachedMetrics[it]!! }
        Single.just(metrics)
    }

    /**
     * Removes only the pinned copies and runs synchronously; the in-memory map keeps its entries.
     */
    fun clearPinned() = ParseObject.unpinAll("QuestionMetrics")

    /**
     * Method to fetch all the metrics stored in cloud
     */
    fun fetchCloudMetrics(): Single<List<QuestionMetrics>> =
        QuestionMetrics.queryByUserAndExam(currentSession, appId).findAllOrEmptyAsSingle()

    /**
     * Returns the live map itself, so callers see later writes to it.
     */
    fun getMetrics(): Map<String, QuestionMetrics> = cachedQuestionMetrics

    /**
     * For example, records A-correct, A-wrong and B-wrong give 1 correctly answered and 2
     * attempted. The unlocked count uses the current tier through isAccessible.
     */
    fun getExamMetrics(): Single<DashboardMetrics> = Single.defer {
        val exams = ExamRepository.loadExams().blockingGet()

        val unlocked = QuestionCache.allQuestions.blockingGet().values.filter {
            isAccessible(it, SubscriptionManager.premiumStatus)
        }

        val answerRecords = AnswerRepository.loadRecords().blockingGet()

        val correctlyAnswered = answerRecords.filter { it.isCorrectAnswer }.distinctBy { it.questionSerial }
        val accounted = answerRecords.distinctBy { it.questionSerial }

        Single.just(DashboardMetrics(correctlyAnswered.size, accounted.size, unlocked.size, exams.averagePercentageCorrect()))
    }

    /**
     * load the user's question metrics from either pinned or cached record
     */
    fun loadCachedMetrics(): Single<Map<String, QuestionMetrics>> = Single.defer {
        // The pin result is merged without clearing the map. synced becomes true even when the pin
        // is empty, but the isNotEmpty check still forces a new query while the map stays empty.
        synchronized(lock) {
            // if it's already in memory, return from local
            return@defer if (synced && cachedQuestionMetrics.isNotEmpty())
                Single.just(getMetrics())
            else {
                // otherwise lets get them stored locally
                ParseQuery.getQuery<QuestionMetrics>("TEPQuestionMetrics")
                    .fromPin("QuestionMetrics")
                    .findAllOrEmpty()
                    .apply(this::storeAll)
                    .run {
                        synced = true
                        Single.just(getMetrics())
                    }
            }
        }
    }

    /**
     * Builds one progress entry per knowledge area of accessible questions, counting only records
     * that belong to an exam.
     */
    fun getSubjectMetrics(): Single<List<KnowledgeAreaProgress>> = Single.defer {
        val allQuestions = QuestionCache.allQuestions.blockingGet().values
            .filter {
                isAccessible(it, SubscriptionManager.premiumStatus)
            }
            .groupBy { it.knowledgeArea }

        val examRecords = AnswerRepository.loadRecords().blockingGet().filter { it.exam != null }

        val subjects = mutableListOf<KnowledgeAreaProgress>()
        allQuestions.forEach { (k, v) ->
            if (v.isEmpty()) return@forEach

            // Collects the exam records of each question in the area, scanning all exam records
            // once per question.
            val records = mutableListOf<AnswerRecord>().apply {
                v.forEach { question ->
                    addAll(examRecords.filter { it.questionSerial == question.serial })
                }
            }

            subjects.add(
                KnowledgeAreaProgress(
                    k, v.size,
                    records.distinctBy { it.questionSerial }.size,
                    records.filter { it.isCorrectAnswer }.distinctBy { it.questionSerial }.size
                )
            )

        }

        Single.just(subjects)
    }

    /**
     * Runs under the lock. Any exception is logged and reported as false instead of an error
     * signal.
     */
    fun syncMetrics(): Single<Boolean> = Single.defer {
        synchronized(lock) {
            try {
                val syncStart = System.currentTimeMillis()
                val metricsFetchStart = System.currentTimeMillis()

                fetchCloudMetrics().blockingGet()
                    .apply {
                        storeAll(this)
                        ParseObject.pinAllInBackground("QuestionMetrics", this)
                    }

                // Timber.tag applies only to the next log call, so just the first debug line below
                // carries the tag.
                Timber.tag("PerfMatters")
                Timber.d("Fetch question metrics - ${System.currentTimeMillis() - metricsFetchStart}ms")
                Timber.d("Got metrics from sync, generating the rest")

                QuestionCache.allQuestions.blockingGet().values
                    .forEach {
                        // Cloud metrics take precedence, because defaults fill only missing
                        // serials. These defaults stay in memory and are not pinned.
                        if (cachedQuestionMetrics[it.serial] == null)
                            cachedQuestionMetrics[it.serial] = buildMetrics(it)
                    }

                synced = true
                Timber.tag("PerfMatters")
                Timber.d("Sync question metrics - ${System.currentTimeMillis() - syncStart}ms")
                Single.just(true)
            } catch (e: Exception) {
                Timber.e(e)
                Single.just(false)
            }
        }
    }
}
