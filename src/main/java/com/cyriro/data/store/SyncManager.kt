package com.cyriro.data.store

import android.content.Context
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.account.storage.LocalCache
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.findAllOrEmpty
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class SyncManager private constructor() {
    lateinit var appId: String
    private var context: Context? = null

    private val syncTasks = listOf(
            AnswerRepository,
            ExamRepository,
            QotdRepository,
            QuestionCache,
            QuestionMetricsManager
    )

    fun checkVersionUpdate(questionsMetadata: QuestionsMetadata = QuestionCache.getQuestionsMetadata().blockingGet()): Single<Boolean> {
        return Single.defer {
            val response = AccountManager.fetchAppMetadata(AccountManager.getCurrentUser()!!).blockingGet()
            if (response.isSuccess) {
                val appMetadata = response.result
                var localVersion = questionsMetadata.version
                var newVersion = appMetadata.currentContentVersion

                if (newVersion == null || newVersion == "0.0.0") {
                    newVersion = questionsMetadata.version
                    // Fall back to the local version and store it in the local metadata
                    val metadata = AccountManager.getAppMetadata()
                    if (metadata != null) {
                        metadata.currentContentVersion = newVersion
                        LocalCache.save("UserAppMetadata", metadata)
                    }
                }

                if (!UpdateManager.isSameVersion(localVersion, newVersion)) {
                    Timber.d("Remote version: %s Local version: %s. Updating to remote version", newVersion, localVersion)
                    App.get().contentUpdater.updateContent(newVersion).blockingAwait()
                    return@defer Single.just(true)
                }
            }
            Single.just(false)
        }
    }

    fun refreshMetadata(): Completable {
        return Completable.defer {
            val questionsMetadata = QuestionCache.getQuestionsMetadata().blockingGet()
            if (!checkVersionUpdate().blockingGet()) {
                val lastSync = questionsMetadata.lastSyncDate
                val userProgressReset = AccountManager.getAppMetadata()?.lastProgressResetOrUpgradeDate
                if (userProgressReset != null && userProgressReset.after(lastSync)) {
                    // Progress was reset since the last sync
                    checkAllReady().blockingGet()
                } else {
                    checkAllReady().blockingGet()
                }
            }

            Completable.complete()
        }
    }

    fun refreshLocal(): Single<Boolean> {
        return Single.defer {
            runSyncTasks()
            unpinUserMetadata()
            Single.just(true)
        }
    }

    fun syncFromServer(): Single<Boolean> {
        return Single.defer {
            val user = AccountManager.getCurrentUser()!!
            deleteUserData(user)
            clearLocalCache()
            val userAppMetadata = AccountManager.getAppMetadata()!!
            AccountManager.setAppMetadata(userAppMetadata)
            runSyncTasks()
            Single.just(true)
        }
    }

    /**
     * Replaces the user's data on the server and resets the local sync state
     */
    fun uploadUserData(): Completable {
        return Completable.defer {
            val user: User? = AccountManager.getCurrentUser()
            val userAppMetadata: UserAppMetadata? = AccountManager.getAppMetadata()
            if (user != null && userAppMetadata != null) {
                // Delete the user's saved data on the server
                deleteUserData(user)
                unpinContent()

                runSyncTasks()

                val questionMap = QuestionCache.getAllQuestions().blockingGet()
                QuestionMetricsManager.storeAll(questionMap.values)

                val currentAppMetadata: UserAppMetadata = AccountManager.getAppMetadata()!!
                AccountManager.setAppMetadata(currentAppMetadata)
                userAppMetadata.clearQotdAnswerDate()
                LocalCache.save("UserAppMetadata", userAppMetadata)
            }

            Completable.complete()
        }
    }

    fun runSyncTasksAsync(): Completable {
        return Completable.defer {
            runSyncTasks()
            Completable.complete()
        }
    }

    fun checkAllReady(): Single<Boolean> {
        runSyncTasks()
        return Single.zip(
                AccountManager.syncAppMetadata().subscribeOn(Schedulers.io()),
                AccountManager.syncExamMetadata().subscribeOn(Schedulers.io()),
                AccountManager.ensureSynced().subscribeOn(Schedulers.io()),
                ExamRepository.syncExams().subscribeOn(Schedulers.io()),
                AnswerRepository.syncRecords().subscribeOn(Schedulers.io()),
                QuestionMetricsManager.syncMetrics().subscribeOn(Schedulers.io())
        ) { a, b, c, d, e, f -> a && b && c && d && e && f }
    }

    fun runSyncTasks() {
        for (task in syncTasks) {
            task.reset()
        }
    }

    fun unpinUserMetadata() {
        QuestionMetricsManager.clearPinned()
        ParseObject.unpinAllInBackground("UserAppMetadata")
        ParseObject.unpinAllInBackground("UserExamMetadata")
    }

    fun unpinContent() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")
        App.get().clearExamCache(ExamRepository.clearInProgressExam())
        QuestionMetricsManager.clearPinned()
    }

    fun clearLocalCache() {
        ParseObject.unpinAllInBackground("AnswerRecord")
        ParseObject.unpinAllInBackground("Exam")
        ParseObject.unpinAllInBackground("ExamHistory")
        App.get().clearExamCache(ExamRepository.clearInProgressExam())
        QuestionCache.clearLocalQuestions()
        QuestionCache.unpinQuestionsMetadata()
        QuestionMetricsManager.clearPinned()
    }

    /**
     * Delete all user data that's been stored in the cloud for that user.
     * This means removing exam history, exams, question metrics and answer records
     */
    private fun deleteUserData(user: User) {
        val answerRecords: List<AnswerRecord> = AnswerRepository.fetchAllRecords().blockingGet()
        val exams: List<Exam> = ExamRepository.fetchExams().blockingGet()
        val parseQuery = ExamHistory.factory.createQuery(user, appId)
        val examHistory: List<ExamHistory> = parseQuery.findAllOrEmpty()
        val questionMetrics: List<QuestionMetric> = QuestionMetricsManager.fetchCloudMetrics().blockingGet()
        val records = ArrayList<ParseObject>()
        records.addAll(examHistory)
        records.addAll(exams)
        records.addAll(questionMetrics)
        records.addAll(answerRecords)
        ParseObject.deleteAllInBackground(records)
    }

    companion object Factory {
        fun create(context: Context, appId: String): SyncManager {
            return SyncManager().apply {
                this.context = context.applicationContext
                this.appId = appId
            }
        }
    }
}
