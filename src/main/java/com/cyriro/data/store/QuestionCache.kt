/*
 * Keeps exam questions in a process-wide map keyed by serial, plus the current QuestionsMetadata
 * Parse object. The map is filled in one of two ways: lazily from the question DAO when
 * `allQuestions` finds it empty, or by an import that reads the bundled export and rebuilds both
 * the map and the database rows. Lookups, stats and knowledge-area counts all read through
 * `allQuestions`. `cacheLock` guards filling and clearing the map, and `reset` drops both the map
 * and `currentSet` so the next read reloads.
 */
package com.cyriro.data.store

import android.content.Context
import com.parse.ParseObject
import com.cyriro.account.AssetCopier
import com.cyriro.account.ExportDecryptor
import com.cyriro.account.FlaggedQuestions
import com.cyriro.account.ImageDirectory
import com.cyriro.account.LocalCache
import com.cyriro.ceh.R
import com.cyriro.core.getFirstOptional
import com.cyriro.core.toQuestion
import com.cyriro.data.DatabaseHolder
import com.cyriro.data.Question
import com.cyriro.model.ExamData
import com.cyriro.model.IntPair
import com.cyriro.model.PracticeStats
import com.cyriro.shared.Export
import com.cyriro.shared.json.MoshiProvider
import com.cyriro.update.UpdateManager
import com.optional.core.Optional
import io.reactivex.Single
import okio.buffer
import okio.source
import timber.log.Timber

/**
 * Keeps the questions and the current questions metadata in memory.
 */
object QuestionCache : BaseRepository() {

    /**
     * Insertion order is kept, so values iterate in database or export order. `allQuestions` emits
     * this same instance, so anyone holding it sees later clears and rebuilds.
     */
    private val cachedQuestions: MutableMap<String, Question> by lazy {
        LinkedHashMap<String, Question>()
    }
    private val cacheLock = Object()

    /**
     * Set by `questionsMetadata`, `fetchCurrentSet` and `loadFromExport`, and nulled by `reset`.
     */
    private var currentSet: QuestionsMetadata? = null

    // synchronizes getting the current metadata
    private val currentSetLock = Object()

    val allQuestions: Single<MutableMap<String, Question>>
        get() = Single.defer {
            synchronized(cacheLock) {
                // If the database is also empty, the map stays empty and every later subscription
                // queries the DAO again.
                if (cachedQuestions.isEmpty()) {

                    var time = System.currentTimeMillis()
                    val questions = DatabaseHolder.database.questionDao().getQuestions()
                    putQuestionsInCache(questions)
                    Timber.tag("PerfMatters")
                    Timber.d("Question from DB - ${System.currentTimeMillis() - time}ms")

                    Single.just(cachedQuestions)

                } else {
                    Timber.d("Got ${cachedQuestions.size} questions from cache")
                    Single.just(cachedQuestions)
                }
            }
        }

    val questionsMetadata: Single<Optional<QuestionsMetadata>>
        get() {
            Timber.d("Getting questions metadata")
            return Single.defer {
                currentSet?.let {
                    Single.just(Optional(it))
                } ?: run {
                    // An absent result is emitted as it is and leaves `currentSet` null, so the
                    // next subscription queries again.
                    val questionsMetadataOptional = QuestionsMetadata.createQuery().getFirstOptional()
                    if (questionsMetadataOptional.isPresent) {
                        currentSet = questionsMetadataOptional.get()
                    }
                    Single.just(questionsMetadataOptional)
                }
            }
        }

    fun fetchCurrentSet(): Single<QuestionsMetadata> {
        return Single.defer {
            synchronized(currentSetLock) {
                currentSet?.let {
                    Single.just(it)
                } ?: run {
                    // Parse `getFirst` throws when no object matches, which makes the deferred
                    // Single fail instead of caching null.
                    val firstSet = QuestionsMetadata.createQuery().getFirst()
                    currentSet = firstSet
                    Single.just(firstSet)
                }
            }
        }
    }

    val questionStats: Single<PracticeStats>
        get() = Single.fromCallable {
            var qotds = 0
            var classicCount = 0
            var standardCount = 0

            // Blocks the thread running this callable until the cache is loaded. Free questions
            // count as QOTDs whether or not they are classic: a question with isFree=true and
            // isClassic=true increments `qotds`.
            allQuestions.blockingGet().values.forEach {
                if (!it.isFree && !it.isClassic) {
                    standardCount++
                } else if (it.isClassic && !it.isFree) {
                    classicCount++
                } else {
                    qotds++
                }
            }
            PracticeStats(qotds, classicCount, standardCount)
        }

    fun unpinQuestionsMetadata() {
        // Removes the locally pinned metadata objects. `currentSet` is left as it is until
        // `reset`.
        ParseObject.unpinAll("QuestionsMetadata")
    }

    fun clearLocalQuestions() {
        // Only database rows are deleted. The in-memory map keeps its contents until `reset`
        // clears it.
        DatabaseHolder.database.questionDao().deleteAll()
    }

    override fun reset() {
        super.reset()
        // After this, the next `allQuestions` subscription reloads from the DAO.
        synchronized(cacheLock) { cachedQuestions.clear() }
        currentSet = null
    }

    /**
     * Callers must already hold `cacheLock`.
     */
    private fun putQuestionsInCache(questions: Collection<Question>) {
        cachedQuestions.clear()
        questions.forEach {
            cachedQuestions[it.serial] = it
        }
    }

    /**
     * Loads a set of questions and creates the metadata
     */
    fun loadFromExport(export: Export, reinitialize: Boolean): Single<ExamData> {
        return Single.fromCallable {
            createMetadataForCache(export, reinitialize)
        }.map {
            // The new metadata becomes current before it is persisted under the same class name
            // that `unpinQuestionsMetadata` clears.
            currentSet = it.metadata
            LocalCache.saveObjects("QuestionsMetadata", listOf(it.metadata))
            it
        }
    }

    private fun createMetadataForCache(export: Export, reinitialize: Boolean): ExamData {
        // The lock is held across the whole rebuild and the DAO insert, so a concurrent
        // `allQuestions` waits and never sees a half-built map. Null `items` throws here.
        val result = synchronized(cacheLock) { buildCache(export.items!!.toList()) }
        // Falls back to the app version when the export carries none.
        val version = export.version ?: UpdateManager.appVersion
        val set = QuestionsMetadata(version, result.questions.size,
                ArrayList(result.knowledgeAreas), reinitialize)
        return ExamData(set, result.questions)
    }

    /**
     * Imports the questions from the bundled export resource.
     */
    private fun createExportSingle(context: Context): Single<ExamData> = Single.defer {
        // A resource flag chooses whether the raw text goes through `ExportDecryptor` before
        // parsing.
        val decryptExport: Boolean = context.resources.getBoolean(R.bool.decrypt_export)

        // export data all in 1 file
        val stream = context.resources.openRawResource(R.raw.export)
        val moshi = MoshiProvider.get()
        val jsonAdapter = moshi.adapter<Export>(Export::class.java)
        val source = stream.source().buffer()
        val jsonString = source.readString(Charsets.UTF_8)
        // Closing the buffered source also closes the raw resource stream.
        source.close()

        val json: String = when (decryptExport) {
            false -> jsonString
            true -> ExportDecryptor.decrypt(jsonString)
        }

        // create export object
        var export = jsonAdapter.fromJson(json)!!

        // Runs the import synchronously on the subscribing thread.
        val metadata = loadFromExport(export, false).blockingGet()

        // initialize images
        var imagesDirectory = ImageDirectory.getImageDirectory(context)
        // Copies the `images` asset folder into the app's image directory after the questions are
        // cached.
        AssetCopier.copyAssets(context.assets, "images", imagesDirectory.path.toString())

        Single.just(metadata)
    }

    private fun buildCache(data: List<Export.Item>): BuildResult {
        val questions: MutableCollection<Question>
        val knowledgeAreas = HashSet<String>()
        // Clearing first means the map ends up holding only this export's items. With duplicate
        // serials, the last item wins.
        cachedQuestions.clear()
        for (dataItem in data) {
            val archived = dataItem.archived == 1
            val serial = dataItem.serial

            // Items with archived == 1 or with no serial are skipped. For example, [A(archived=0),
            // B(archived=1), C(serial=null)] caches only A.
            if (!archived && serial != null) {
                val question = dataItem.toQuestion()
                cachedQuestions[serial] = question

                // The HashSet removes repeated areas, so the resulting list has no fixed order.
                dataItem.knowledgeArea?.let { knowledgeAreas.add(it) }
            }
        }
        questions = ArrayList(cachedQuestions.values)
        DatabaseHolder.database.questionDao().insertQuestions(questions)

        return BuildResult(questions, ArrayList(knowledgeAreas))
    }

    private class BuildResult(val questions: MutableCollection<Question>, val knowledgeAreas: List<String>)

    fun getQuestionsBySerials(serials: List<String>): Single<Collection<Question>> {
        /**
         * The result follows the order of `serials`, and a repeated serial yields the same
         * question twice. An unknown serial throws and fails the Single.
         */
        return allQuestions.map { questionMap ->
            val questions = mutableListOf<Question>()
            serials.forEach { serial ->
                questions.add(questionMap[serial]!!)
            }
            questions
        }
    }

    fun getQuestionBySerial(questionSerial: String): Single<Question> {
        return allQuestions.map {
            it[questionSerial]!!
        }
    }

    /**
     * @return <Complete, Total>
     */
    fun getKnowledgeAreaCounts(knowledgeAreas: List<String>): Single<IntPair> {
        return Single.defer {
            var total = 0
            var complete = 0
            // Worked example: for areas ["A"] with three questions in A, one of them flagged, this
            // emits IntPair(1, 3).
            for (question in allQuestions.blockingGet().values) {
                if (knowledgeAreas.contains(question.knowledgeArea)) {
                    total ++
                    if (FlaggedQuestions.isFlagged(question.serial)) {
                        complete ++
                    }
                }
            }

            Single.just(IntPair(complete, total))
        }
    }

    /**
     * Loads the bundled questions, stores their content version in the user's app metadata
     * and saves the question metrics.
     */
    fun syncUserMetadata(context: Context): Single<QuestionsMetadata> {
        return Single.defer {
            val user = AccountManager.loadCurrentUser()
            val userAppMetadata = AccountManager.appMetadata
            // Both the user and the app metadata must exist; otherwise the Single fails without
            // importing anything.
            if (user != null && userAppMetadata != null) {

                val export = createExportSingle(context).blockingGet()
                // The content version is recorded and saved only after the import succeeds, and
                // the metrics are replaced from the same question list.
                userAppMetadata.currentContentVersion = export.metadata.version
                LocalCache.saveObject("UserAppMetadata", userAppMetadata)

                QuestionMetricsCache.replaceWithQuestions(export.questions)

                Single.just(export.metadata)
            } else {
                Single.error(IllegalStateException("No current user or app metadata"))
            }
        }
    }
}
