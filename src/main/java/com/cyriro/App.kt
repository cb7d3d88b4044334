/*
 * Sets up the process-wide application object and the services the rest of the app reaches through
 * it. onCreate records the instance, reads the brand configuration from a raw JSON resource,
 * registers the Parse subclasses, starts Parse with its local datastore, and then starts Twitter
 * login, the job manager, Intercom and analytics. The lazy services are built on first use. appId,
 * settings, syncManager and contentUpdater read config, so they must not be touched before
 * onCreate has set it. The class also keeps an in-memory map for handing objects between screens,
 * and a launch task that is handed out once.
 */
package com.cyriro

import android.app.Application
import com.cyriro.account.AppSettings
import com.cyriro.account.IntercomManager
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.analytics2.AppJobCreator
import com.cyriro.api.parse.ParseCloudFunctions
import com.cyriro.ceh.R
import com.cyriro.data.AppPreferences
import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.Exam
import com.cyriro.data.store.ExamHistory
import com.cyriro.data.store.ExamMetadata
import com.cyriro.data.store.QuestionMetrics
import com.cyriro.data.store.QuestionsMetadata
import com.cyriro.data.store.Receipt
import com.cyriro.data.store.SyncManager
import com.cyriro.data.store.User
import com.cyriro.data.store.UserAppMetadata
import com.cyriro.data.store.UserExamMetadata
import com.cyriro.shared.BrandConfig
import com.cyriro.shared.json.MoshiProvider
import com.cyriro.update.ContentUpdater
import com.evernote.android.job.JobManager
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.twitter.ParseTwitterUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okio.buffer
import okio.source
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

open class App : Application() {

    val preferences: AppPreferences by lazy { AppPreferences(this) }

    /** The brand of this build, from res/raw/brand_config. */
    lateinit var config: BrandConfig
        /**
         * The setter is private and only onCreate assigns it. Reading it earlier throws, because
         * it is lateinit.
         */
        private set

    /** The id of this app's content on the backend, the examType of the user's data there. */
    val appId: String get() = config.bundleId!!

    /**
     * The base URL comes from the same string resource that Parse.initialize uses. The RxJava2
     * adapter makes the calls return Rx types, and the shared Moshi instance does the JSON.
     */
    val parseCloud: ParseCloudFunctions by lazy {
        Retrofit.Builder()
            .baseUrl(getString(R.string.parse_server_url))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.moshi))
            .build().create(ParseCloudFunctions::class.java)
    }

    val settings: AppSettings by lazy { AppSettings(config) }

    /**
     * The sync manager is bound to appId when it is first accessed. If config.bundleId is null,
     * the `!!` in appId throws here.
     */
    val syncManager: SyncManager by lazy { SyncManager.create(this, appId) }

    /**
     * config.cloudFolder must be non-null by the time of the first access, or the `!!` throws.
     */
    val contentUpdater: ContentUpdater by lazy { ContentUpdater.create(this, config.cloudFolder!!) }

    override fun onCreate() {
        super.onCreate()
        // Set first, so that anything run later in onCreate can already reach App.instance.
        instance = this
        Timber.plant(Timber.DebugTree())
        // The use block closes the buffered resource stream. The `!!` makes startup fail if the
        // JSON parses to null.
        config = resources.openRawResource(R.raw.brand_config).source().buffer().use {
            MoshiProvider.moshi.adapter(BrandConfig::class.java).fromJson(it)!!
        }

        // Each subclass is registered before Parse.initialize, which Parse requires for its typed
        // objects.
        listOf(User::class.java, UserAppMetadata::class.java, UserExamMetadata::class.java, AnswerRecord::class.java,
            Exam::class.java, ExamHistory::class.java, QuestionMetrics::class.java, QuestionsMetadata::class.java,
            ExamMetadata::class.java, InProgressExam::class.java, InProgressExamQuestion::class.java, Receipt::class.java)
            .forEach { ParseObject.registerSubclass(it) }
        // enableLocalDataStore turns on the pinning that LocalCache relies on.
        Parse.initialize(Parse.Configuration.Builder(this)
            .applicationId(getString(R.string.parse_application_id))
            .clientKey(getString(R.string.parse_client_key))
            .server(getString(R.string.parse_server_url))
            .enableLocalDataStore()
            .build())

        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key), getString(R.string.twitter_consumer_secret))
        JobManager.create(this).addJobCreator(AppJobCreator())
        IntercomManager.initialize(this)
        // This call needs Parse to be initialised first. The objectId passed is null when no user
        // is logged in.
        AnalyticsTracker.initialize(this, ParseUser.getCurrentUser()?.objectId)
    }

    /** Runs the clearing of the in-progress exam cache in the background. */
    fun clearExamCache(clear: Completable) {
        // Success is ignored; only an error is logged.
        clear.subscribeOn(Schedulers.io()).subscribe({}, Timber::e)
    }

    companion object {
        lateinit var instance: App
            private set
    }

    /**
     * Only App touches this map, and nothing here removes an entry. An entry lasts until the same
     * key is written again.
     */
    private val cachedData = mutableMapOf<String, Any?>()

    /** Keeps [value] in memory under [key], for handing objects that can't go in an Intent to the next screen. */
    fun cacheData(key: String, value: Any?) {
        cachedData[key] = value
    }

    /**
     * Returns null both for a key never cached and for a key cached with null.
     */
    fun getCachedData(key: String): Any? = cachedData[key]

    /** Runs [source] in the background, logging its failure; [label] names it in the log. */
    fun runInBackground(source: Single<*>, label: String? = null) {
        // ignoreElement drops the emitted value, so only completion or failure reaches the log.
        runInBackground(source.ignoreElement(), label)
    }

    fun runInBackground(source: Completable, label: String? = null) {
        // A null label is logged as "null" in the success message.
        source.subscribeOn(Schedulers.io()).subscribe({ Timber.d("Done: %s", label) }, { Timber.e(it, label) })
    }

    /** A task to run once the launch screen has routed; handed out once. */
    var launchTask: Runnable? = null

    /**
     * also returns the old value and then clears it. A second call gets null until launchTask is
     * set again.
     */
    fun pendingLaunchTask(): Runnable? = launchTask.also { launchTask = null }
}
