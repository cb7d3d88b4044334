/*
 * Coordinates resetting, clearing and re-downloading the user's locally cached study data against
 * the Parse backend. Most entry points wrap blocking calls in defer. Two helpers are shared
 * between them: runSyncTasks calls reset() on five repositories and caches, and checkAllReady runs
 * six backend syncs in parallel on the io scheduler and ANDs their results. Version checking
 * compares the local question-set version with the remote content version and imports the remote
 * one when they differ. Instances come only from Factory.create, which sets appId and the
 * application context.
 */
package com.cyriro.data.store

import android.content.Context
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.account.LocalCache
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.findAllOrEmpty
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SyncManager private constructor() {
    /**
     * Set by create; deleteUserData reads it to query exam history, and reading it before it is
     * set throws UninitializedPropertyAccessException.
     */
    lateinit var appId: String
    private var context: Context? = null

    /**
     * runSyncTasks resets these in list order.
     */
    private val syncTasks = listOf(
            AnswerRepository,
            ExamRepository,
            QotdRepository,
            QuestionCache,
            QuestionMetricsCache
    )

    /**
     * The default argument is evaluated when the method is called, outside defer, so calling it
     * without an argument blocks the calling thread on QuestionCache before the Single is even
     * returned. The current user is forced with !!, so having no user fails the Single with a
     * NullPointerException. The Single emits true only when a remote version was imported.
     */
    fun checkVersionUpdate(questionsMetadata: QuestionsMetadata = QuestionCache.fetchCurrentSet().blockingGet()): Single<Boolean> {
        return Single.defer {
            val response = AccountManager.fetchAppMetadataResult(AccountManager.loadCurrentUser()!!).blockingGet()
            if (response.isPresent) {
                val appMetadata = response.get()
                var localVersion = questionsMetadata.version
                var newVersion = appMetadata.currentContentVersion

                // A null or "0.0.0" remote version is treated as absent: newVersion becomes the
                // local version and is written back into the locally saved metadata.
                if (newVersion == null || newVersion == "0.0.0") {
                    newVersion = questionsMetadata.version
                    // Fall back to the local version and store it in the local metadata
                    val metadata = AccountManager.appMetadata
                    if (metadata != null) {
                        metadata.currentContentVersion = newVersion
                        LocalCache.save("UserAppMetadata", metadata)
                    }
                }

                if (!UpdateManager.isSameVersion(localVersion, newVersion)) {
                    Timber.d("Remote version: %s Local version: %s. Updating to remote version", newVersion, localVersion)
                    // blockingAwait waits for the import to finish, and an import error becomes
                    // this Single's error.
                    App.instance.contentUpdater.importVersionSafely(newVersion).blockingAwait()
                    return@defer Single.just(true)
                }
            }
            Single.just(false)
        }
    }

    fun refreshMetadata(): Completable {
        return Completable.defer {
            val questionsMetadata = QuestionCache.fetchCurrentSet().blockingGet()
            // Calling checkVersionUpdate with its default loads the current question set a second
            // time; the full sync runs only when no version was imported.
            if (!checkVersionUpdate().blockingGet()) {
                val lastSync = questionsMetadata.lastSyncDate
                val userProgressReset = AccountManager.appMetadata?.lastProgressResetOrUpgradeDate
                if (userProgressReset != null && (lastSync == null || userProgressReset.after(lastSync))) {
                    // Progress was reset since the last sync
                    checkAllReady().blockingGet()
                } else {
                    checkAllReady().blockingGet()
                }
            }

            Completable.complete()
        }
    }

    /**
     * The unpin calls start background work that is not awaited, so true is emitted without
     * waiting for them to finish.
     */
    fun refreshLocal(): Single<Boolean> {
        return Single.defer {
            runSyncTasks()
            unpinUserMetadata()
            Single.just(true)
        }
    }

    fun syncFromServer(): Single<Boolean> {
        return Single.defer {
            // The !! makes this fail before anything is cleared when no user is signed in.
            AccountManager.loadCurrentUser()!!
            clearLocalCache()
            val userAppMetadata = AccountManager.appMetadata!!
            AccountManager.appMetadata = userAppMetadata
            // Emits the combined result of the six syncs once the local pins are gone.
            Single.just(checkAllReady().blockingGet())
        }
    }

    /**
     * Replaces the user's data on the server and resets the local sync state
     */
    fun uploadUserData(): Completable {
        // The steps run in this order: the server records are deleted first, then local pins are
        // dropped, the caches are reset, the metrics are rebuilt from the full question set, and
        // the QotD answer date is cleared and saved locally. When the user or metadata is null, it
        // completes without doing anything.
        return Completable.defer {
            val user: User? = AccountManager.loadCurrentUser()
            val userAppMetadata: UserAppMetadata? = AccountManager.appMetadata
            if (user != null && userAppMetadata != null) {
                // Delete the user's saved data on the server
                deleteUserData(user)
                unpinContent()

                runSyncTasks()

                val questionMap = QuestionCache.allQuestions.blockingGet()
                QuestionMetricsCache.replaceWithQuestions(questionMap.values)

                val currentAppMetadata: UserAppMetadata = AccountManager.appMetadata!!
                AccountManager.appMetadata = currentAppMetadata
                // This is the metadata instance captured at the start, which is the one then saved
                // to LocalCache.
                userAppMetadata.clearQotdAnswerDate()
                LocalCache.save("UserAppMetadata", userAppMetadata)
            }

            Completable.complete()
        }
    }

    /** Syncs the user's metadata, exams, answers and metrics from the backend. */
    fun syncAll(): Completable = checkAllReady().ignoreElement()

    fun runSyncTasksAsync(): Completable {
        return Completable.defer {
            runSyncTasks()
            Completable.complete()
        }
    }

    /**
     * Unlike the deferred methods, this resets the caches as soon as it is called, not on
     * subscription. zip emits once all six sources succeed, and any single error fails the whole
     * result; ensureSynced is mapped to true so it can join the AND.
     */
    fun checkAllReady(): Single<Boolean> {
        runSyncTasks()
        return Single.zip(
                AccountManager.syncAppMetadata().subscribeOn(Schedulers.io()),
                AccountManager.syncExamMetadata().subscribeOn(Schedulers.io()),
                AccountManager.ensureSynced().toSingleDefault(true).subscribeOn(Schedulers.io()),
                ExamRepository.syncExams().subscribeOn(Schedulers.io()),
                AnswerRepository.syncRecords().subscribeOn(Schedulers.io()),
                QuestionMetricsCache.syncMetrics().subscribeOn(Schedulers.io())
        ) { a, b, c, d, e, f -> a && b && c && d && e && f }
    }

    fun runSyncTasks() {
        for (task in syncTasks) {
            task.reset()
        }
    }

    fun unpinUserMetadata() {
        QuestionMetricsCache.clearPinned()
        ParseObject.unpinAllInBackground("UserAppMetadata")
        ParseObject.unpinAllInBackground("UserExamMetadata")
    }

    /**
     * Drops the user's pinned answers, exams, exam history and metrics, and clears the in-progress
     * exam, but leaves questions pinned.
     */
    fun unpinContent() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")
        // The return value of clearInProgressExam is passed to clearExamCache.
        App.instance.clearExamCache(ExamRepository.clearInProgressExam())
        QuestionMetricsCache.clearPinned()
    }

    /**
     * Does the same as unpinContent, and also removes the locally stored questions and the
     * questions metadata.
     */
    fun clearLocalCache() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")
        App.instance.clearExamCache(ExamRepository.clearInProgressExam())
        QuestionCache.clearLocalQuestions()
        QuestionCache.unpinQuestionsMetadata()
        QuestionMetricsCache.clearPinned()
    }

    /**
     * Delete all user data that's been stored in the cloud for that user.
     * This means removing exam history, exams, question metrics and answer records
     */
    private fun deleteUserData(user: User) {
        val answerRecords: List<AnswerRecord> = AnswerRepository.fetchAllRecords().blockingGet()
        val exams: List<Exam> = ExamRepository.fetchExams().blockingGet()
        val examHistory: List<ExamHistory> = ExamHistory.createQuery(user, appId).findAllOrEmpty()
        val questionMetrics: List<QuestionMetrics> = QuestionMetricsCache.fetchCloudMetrics().blockingGet()
        val records = ArrayList<ParseObject>()
        records.addAll(examHistory)
        records.addAll(exams)
        records.addAll(questionMetrics)
        records.addAll(answerRecords)
        // A single background delete covers exam history, exams, metrics and answer records
        // together.
        ParseObject.deleteAllInBackground(records)
    }

    companion object Factory {
        fun create(context: Context, appId: String): SyncManager {
            return SyncManager().apply {
                // Only the application context is kept, so the Context passed in is not held
                // beyond this call.
                this.context = context.applicationContext
                this.appId = appId
            }
        }
    }
}
