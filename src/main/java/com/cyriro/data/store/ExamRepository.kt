/*
 * Keeps the signed-in user's finished exams and a single in-progress exam, backed by Parse cloud
 * queries and the local pin store. Finished exams live in an in-memory list guarded by lock:
 * loadExams fills it from pins, syncExams replaces it and the pins from the cloud, and addExam
 * prepends to it. An exam in progress is created and pinned by generateExam, can be resumed with
 * loadInProgressExam, and is finished by gradeInProgressExam, which records answers and then
 * unpins it. Each Single defers its work to subscription and blocks on nested calls, so it
 * occupies whichever thread subscribes.
 */
package com.cyriro.data.store

import com.parse.ParseObject
import com.parse.ParseQuery
import com.cyriro.account.AnswerChecker
import com.cyriro.account.FlaggedQuestions
import com.cyriro.account.LocalCache
import com.cyriro.api.parse.ParseCloudAnswer
import com.cyriro.api.parse.ParseCloudExam
import com.cyriro.api.parse.ParseCloudQuestion
import com.cyriro.billing.Tier
import com.cyriro.core.getFirstOptional
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.exam.ExamConfig
import com.cyriro.model.ExamQuestions
import com.cyriro.sorting.NullableDateComparator
import com.lanvivex.synthesize.findAllOrEmpty
import com.lanvivex.synthesize.findAllOrEmptyAsSingle
import io.reactivex.Completable
import io.reactivex.Single
import com.optional.core.Optional
import timber.log.Timber
import java.util.Date
import java.util.UUID

object ExamRepository : BaseRepository() {
    private val lock = Object()

    /**
     * An empty list means not loaded yet, so loadExams reads the pins again; every access holds
     * lock.
     */
    private val cachedExams by lazy { mutableListOf<Exam>() }

    class NoMetricsException : Exception(){
        override val message: String?
            get() = "Cannot create exam. No metrics found"
    }

    override fun reset() {
        super.reset()
        synchronized(lock) { cachedExams.clear() }
    }

    /**
     * Unpins both labels synchronously when subscribed, dropping every locally pinned in-progress
     * exam and its questions.
     */
    fun clearInProgressExam(): Completable {
        return Completable.defer {
            ParseObject.unpinAll("InProgressExam")
            ParseObject.unpinAll("InProgressExamQuestion")
            Completable.complete()
        }
    }

    fun logExamHistory(examHistory: ExamHistory) =
            LocalCache.put("ExamHistory", examHistory)

    fun addExam(exam: Exam) {
        cacheExam(exam)
        LocalCache.put("Exam", exam)
    }

    /**
     * Replaces both the in-memory list and the pinned copy with the cloud result; any failure is
     * logged and reported as false rather than as an error.
     */
    fun syncExams(): Single<Boolean> {
        return Single.defer {
            Timber.d("start sync exams")
            try {
                val startTime = System.currentTimeMillis()
                val cloudExams = fetchExams().blockingGet()
                // Cache and pins change under one lock, so loadExams never sees the list cleared
                // but not yet refilled.
                synchronized(lock) {
                    cachedExams.clear()
                    cachedExams.addAll(cloudExams)
                    LocalCache.replace("Exam", cloudExams)
                }
                Timber.tag("PerfMatters")
                Timber.d("Sync exams - ${System.currentTimeMillis() - startTime}ms")
                Single.just(true)
            } catch (e: Exception) {
                Timber.e(e)
                Single.just(false)
            }
        }
    }

    fun fetchExams(): Single<List<Exam>> = buildExamQuery().findAllOrEmptyAsSingle()

    fun loadExams(): Single<List<Exam>> {
        return Single.defer {
            synchronized(lock) {
                if (cachedExams.isEmpty()) {
                    // Nothing cached yet: read the pinned exams and fill the cache
                    return@defer Single.just(buildExamQuery().apply {
                        fromPin("Exam")
                    }.findAllOrEmpty().toMutableList().apply {
                        // Orders exams newest examDate first; a list of zero or one exams needs no
                        // sort.
                        if (this.size >1) this.sortByDescending { it.examDate }
                    }.also {
                        cachedExams.run {
                            clear()
                            addAll(it)
                        }
                    })
                } else {

                    // Returns a copy, so callers cannot change the cache outside the lock.
                    return@defer Single.just(cachedExams.toList())
                }
            }
        }
    }

    fun gradeInProgressExam(inProgressExam: InProgressExam, inProgressExamQuestions: List<InProgressExamQuestion>, isRetake: Boolean): Single<Exam> {
        return Single.defer {
            // Looks up only the questions this exam used, keyed by serial.
            val questions = QuestionCache.getQuestionsBySerials(inProgressExamQuestions.map { it.questionId }).blockingGet()

            val cloudExam = ParseCloudExam(inProgressExam.creationDate, inProgressExam.examMode, inProgressExam.durationSeconds, appId, isRetake)
            // Unanswered questions (null answersJson) are dropped, so an exam of 10 questions with
            // 7 answered sends 7 answers; !! throws if an answered serial has no matching
            // question.
            val answers = inProgressExamQuestions.mapNotNull { ipeq ->
                val userAnswer = ipeq.answersJson
                if (userAnswer != null) {
                    val question = questions.firstOrNull { it.serial == ipeq.questionId }!!
                    val correct = AnswerChecker.isCorrect(question, userAnswer)
                    val cloudQuestion = ParseCloudQuestion(question.isClassic, ipeq.flagged, question.isFree, question.knowledgeArea, question.serial)
                    ParseCloudAnswer(Date(), correct, false, userAnswer, cloudQuestion)
                } else {
                    null
                }
            }

            val gradedExam = AnswerRepository.recordQuizAnswers(cloudExam, answers)
            // Runs only after recording succeeds, so a failed grade leaves the pinned exam in
            // place for another try.
            clearInProgressExam().blockingAwait()
            Single.just(gradedExam)
        }
    }

    fun generateExam(config: ExamConfig, premiumStatus: Tier): Single<ExamQuestions> {

        return Single.defer {
            val currentSet = QuestionCache.fetchCurrentSet().blockingGet()
            // A null list of included areas means every knowledge area of the current set.
            val availableKnowledgeAreas = config.includedKnowledgeAreas ?: currentSet.knowledgeAreas

            val exam = InProgressExam().apply {
                id = UUID.randomUUID().toString()
                creationDate = Date()
                durationSeconds = 0
                examMode = config.examMode
            }

            val metricCollection = mutableListOf<QuestionMetrics>().also {
                val questionSerials = config.questionSerials
                // Explicit serials bypass matchesFilter, so tier and flag rules apply only to the
                // cached-metrics path.
                if (questionSerials != null) {
                    val metrics = QuestionMetricsCache.getMetricsByIds(questionSerials).blockingGet()
                    it.addAll(metrics)
                } else {
                    val metrics = QuestionMetricsCache.loadCachedMetrics().blockingGet()
                            .values
                            .filter { metric -> matchesFilter(metric, premiumStatus, config.flaggedQuestionsOnly, availableKnowledgeAreas) }
                    it.addAll(metrics)
                }
            }

            // Throwing inside defer reaches the subscriber as an error signal.
            if (metricCollection.isEmpty())
                throw NoMetricsException()
            else metricCollection.sortWith(NullableDateComparator())

            // Caps the count at what is available: 20 requested from 12 metrics gives 12.
            val questionCount = minOf(config.questionCount, metricCollection.size)

            // Keeps the first questionCount in comparator order, so the sort decides which
            // questions are chosen and the shuffle below only sets their order; with 50 metrics
            // and 20 requested, the first 20 are kept.
            val orderedQuestions = metricCollection.run {
                if (metricCollection.size != questionCount)
                    take(questionCount).toMutableList()
                else
                    this
            }

            // Shuffles in place; when no trimming happened, this list is metricCollection itself.
            val orderedQuestionIds = orderedQuestions.apply { shuffle() }

            val examQuestions = orderedQuestionIds.mapIndexed { index, metric ->
                InProgressExamQuestion().apply {
                    questionId = metric.questionSerial
                    setExamId(exam.id)
                    flagged = FlaggedQuestions.isFlagged(metric.questionSerial)
                    // Order stores the shuffled position, and each seed differs from the next by
                    // its index.
                    setOrder(index)
                    seed = System.currentTimeMillis() + index
                }
            }

            // Pins start in the background and are not awaited, so the Single can emit before they
            // finish.
            exam.pinInBackground("InProgressExam")
            ParseObject.pinAllInBackground("InProgressExamQuestion", examQuestions)

            Single.just(ExamQuestions(exam, examQuestions))
        }
    }

    fun loadInProgressExam(): Single<Optional<ExamQuestions>> {
        return Single.defer {
            // Stays empty when no in-progress exam is found.
            var examQuestions = Optional<ExamQuestions>()

            InProgressExam.getQuery().getFirstOptional().apply {
                if (isPresent) {
                    val exam = get()
                    val questions = InProgressExamQuestion.getQueryForExam(exam.id).find()
                    examQuestions = Optional(ExamQuestions(exam, questions))
                }
            }
            Single.just(examQuestions)
        }
    }

    fun pinInProgressExam(exam: InProgressExam, questions: List<InProgressExamQuestion>) {
        exam.pinInBackground("InProgressExam")
        ParseObject.pinAllInBackground("InProgressExamQuestion", questions)
    }

    private fun cacheExam(exam: Exam) {
        // Prepends only to a loaded cache: adding to an empty one would make loadExams take a
        // single exam for the full list and skip reading the pins.
        synchronized(lock) { if (cachedExams.isNotEmpty()) cachedExams.add(0, exam) }
    }

    private fun buildExamQuery(): ParseQuery<Exam> {
        // currentSession throws when no user is loaded; results come newest examDate first.
        val query = Exam.createQuery(currentSession, appId)
        query.orderByDescending("examDate")
        return query
    }

    private fun matchesFilter(metric: QuestionMetrics, tier: Tier, flaggedOnly: Boolean, knowledgeAreas: List<String>): Boolean {
        // A metric in an included area and available for the tier passes, unless flaggedOnly is
        // set and its serial is not flagged.
        val passes = knowledgeAreas.contains(metric.knowledgeArea) && QuestionMetricsCache.isAvailableFor(metric, tier)
        return if (flaggedOnly)
            passes && FlaggedQuestions.isFlagged(metric.questionSerial)
        else
            passes
    }
}
