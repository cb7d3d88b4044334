/*
 * Runs the account lifecycle for Parse users: sign-up, log-in, saving state and log-out, each
 * returned as a deferred Completable whose blocking work runs when subscribed. Sign-up and log-in
 * both set the user as current in AccountManager, load its app metadata, copy profile details from
 * a linked Twitter or Facebook account, post events on the main thread, and end in
 * initializeNewUser, which ensures a content version, registers the user with Intercom and fetches
 * subscriptions. Log-in also reconciles the local question content version with the one stored in
 * the cloud and waits for sync before announcing the change. Log-out clears local user state only
 * after Parse confirms it.
 */
package com.cyriro.account

import android.annotation.SuppressLint
import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.twitter.ParseTwitterUtils
import com.cyriro.App
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.analytics2.CreateAccountReminderJob
import com.cyriro.api.facebook.FacebookApi
import com.cyriro.api.twitter.TwitterApi
import com.cyriro.core.postOnMainThread
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.data.store.SubscriptionCache
import com.cyriro.data.store.User
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.PurchaseEvent
import com.cyriro.event.SessionChangedEvent
import com.cyriro.network.ContentDownloader
import com.cyriro.update.ContentUpdater
import com.cyriro.update.UpdateManager
import com.lanvivex.synthesize.ParseHelper
import io.reactivex.Completable
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.ArrayList
import java.util.Date
import com.cyriro.ceh.R
import com.cyriro.cache.CacheClearer

object SocialAccountManager {

    /**
     * Builds a new mutable list on each call holding the public_profile and email scopes.
     */
    fun getFacebookPermissions(): List<String> {

        val permissions = ArrayList<String>()
        permissions.add("public_profile")
        permissions.add("email")

        return permissions
    }

    fun signUp(parseUser: ParseUser): Completable {
        return Completable.defer {
            Timber.d("onSignUp")
            // The cast needs the ParseUser to be a User; any other instance throws
            // ClassCastException, which the Completable emits as an error.
            val user = parseUser as User
            user.signedUp = Date()
            AccountManager.setCurrentUser(user)
            // Must be set before initializeNewUser, because Intercom registration is skipped while
            // appMetadata is null.
            AccountManager.appMetadata = AccountManager.fetchAppMetadata(user).blockingGet()
            // The returned flag is ignored here, since cacheUser runs next either way and so
            // follows any profile changes.
            syncSocialProfile(user)
            AccountManager.cacheUser(user)

            CreateAccountReminderJob.scheduleJob()
            val bus = EventBus.getDefault()
            // Posted through postOnMainThread because this block runs on whichever thread
            // subscribes.
            bus.postOnMainThread(PurchaseEvent())
            bus.postOnMainThread(SessionChangedEvent())

            initializeNewUser(user)

            // The Facebook flag depends on the profile sync above, as only a successful Facebook
            // load sets facebookId.
            AnalyticsTracker.trackAccountCreated(user.email, user.facebookId != null, ParseTwitterUtils.isLinked(user))
            Completable.complete()
        }
    }

    /**
     * Order matters: the local content version is read before anything else changes, metadata is
     * cached before the version comparison, and content is imported or metrics rebuilt before sync
     * starts.
     */
    fun logIn(parseUser: ParseUser, versionChecker: ContentUpdater): Completable {
        return Completable.defer {
            Timber.d("onLogin")
            // The local version comes from cached question metadata when present and falls back to
            // UpdateManager.getNotes().
            val result = QuestionCache.questionsMetadata.blockingGet()
            var localVersion = UpdateManager.getNotes()
            if (result.isPresent) {
                localVersion = result.get().version
            }
            val user = parseUser as User
            AccountManager.setCurrentUser(user)
            val userAppMetadata = AccountManager.fetchAppMetadata(user).blockingGet()
            // Set before caching so that the cached metadata carries the flag.
            userAppMetadata.launchedAppBefore = true
            AccountManager.appMetadata = userAppMetadata
            AccountManager.cacheAppMetadata(userAppMetadata)

            // Get their latest exam metadata, if it exists
            AccountManager.fetchExamMetadata().blockingGet().orNull()?.let {
                AccountManager.examMetadata = it
                AccountManager.cacheExamMetadata(it)
            }

            val cloudVersion = userAppMetadata.currentContentVersion
            // A null cloud version or a matching one takes the else branch, which rebuilds
            // question metrics from every locally cached question; a different cloud version is
            // imported and awaited instead.
            if (cloudVersion != null && !UpdateManager.isSameVersion(localVersion, cloudVersion)) {
                Timber.d("User is on a different version in cloud: $cloudVersion " +
                        "local version: $localVersion")
                versionChecker.importVersionSafely(cloudVersion)
                        .blockingAwait()
            } else {
                val questionMap = QuestionCache.allQuestions.blockingGet()
                QuestionMetricsCache.replaceWithQuestions(questionMap.values)
            }

            // Sync is started without observing its result; the next line blocks on checkAllReady
            // and fails the login with IllegalStateException if it reports false.
            App.instance.syncManager.runSyncTasksAsync().subscribe()
            // The account's exams, answer records and question metrics, before the app opens
            if (!App.instance.syncManager.checkAllReady().blockingGet()) throw IllegalStateException("Sync failed")
            LocalCache.cacheUser(user)

            // The user is cached again only when the social profile sync succeeded.
            if (syncSocialProfile(user)) {
                Timber.d("User modified, saving in background")
                AccountManager.cacheUser(user)
            }

            App.instance.preferences.shouldShowFirstLaunchMessage = false

            val bus = EventBus.getDefault()
            bus.postOnMainThread(AccountChangedEvent())
            bus.postOnMainThread(SessionChangedEvent())

            initializeNewUser(user)

            Completable.complete()
        }
    }

    /**
     * Stamps a content version before saving, then starts Intercom registration without waiting,
     * so the Completable can complete before Intercom is updated.
     */
    fun saveUserState(user: User): Completable {
        return Completable.defer {
            ensureExamVersion(user)
            AccountManager.save(user)
            IntercomManager.registerUser()
                    .subscribe()

            Completable.complete()
        }
    }

    fun logOut(): Completable {
        return Completable.defer {
            val task = ParseUser.logOutInBackground()
            // Blocks the subscribing thread until Parse finishes; on error it rethrows and leaves
            // all local state untouched.
            task.waitForCompletion()
            if (task.error != null) {
                throw task.error
            } else {
                // Current user and metadata are cleared synchronously, while cache clearing is
                // started without waiting for it.
                AccountManager.setCurrentUser(null)
                AccountManager.appMetadata = null
                SubscriptionCache.clearSubscriptions()
                CacheClearer().clearCache().subscribe()
                LocalCache.clear()

                IntercomManager.logout()
                Completable.complete()
            }
        }
    }

    /**
     * Twitter auth data takes precedence when both providers are present. A missing screen_name or
     * access_token throws NullPointerException out of this method, while failures inside the load
     * methods return false instead.
     */
    private fun syncSocialProfile(user: User): Boolean {
        val authData = ParseHelper.getUserAuthData(user)

        val twitterData = authData["twitter"]
        val fbData = authData["facebook"]
        when {
            twitterData != null -> {
                return loadTwitterProfile(user, screenName = twitterData["screen_name"] ?: throw NullPointerException())
            }
            fbData != null -> {
                return loadFacebookProfile(user, accessToken = fbData["access_token"] ?: throw NullPointerException())
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Copies the Facebook id, names and lowercased email, then, if a picture URL comes back,
     * downloads it and attaches it as the avatar. Any exception, including the
     * NullPointerException thrown when the profile has no id, is logged and yields false, and
     * fields already set on the user before the failure stay set.
     */
    private fun loadFacebookProfile(user: User, accessToken: String): Boolean {
        Timber.d("Initializing Facebook user")
        try {
            FacebookApi.setAccessToken(accessToken)

            val me = FacebookApi.getMe().blockingGet()
            me.id?.let { facebookId ->

                val fbUser = FacebookApi.getUser(facebookId).blockingGet()
                user.facebookId = facebookId
                user.firstName = fbUser.firstName
                user.lastName = fbUser.lastName
                user.displayName = fbUser.name
                user.email = fbUser.email?.toLowerCase()

                val pictureResponse = FacebookApi.getPicture().blockingGet()

                // Save image to ParseFile
                val contentDownloader = ContentDownloader(OkHttpClient.Builder())
                pictureResponse.url?.let { url ->
                    val data = contentDownloader.fetchBytes(url).blockingGet()
                    // save() uploads synchronously on this thread before the file is attached to
                    // the user.
                    user.avatarImageFile = ParseFile(data).apply { save() }
                }

                return true
            } ?: throw NullPointerException()
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    /**
     * Looks the user up with the Parse Twitter client's consumer keys and builds the avatar URL by
     * replacing the literal $SCREEN_NAME in the resource template. Returns true once the lookup
     * succeeds, even if no screen name came back and no avatar was saved.
     */
    private fun loadTwitterProfile(user: User, screenName: String): Boolean {
        try {
            val twitter = ParseTwitterUtils.getTwitter()
            TwitterApi.setConsumerKeys(twitter.consumerKey, twitter.consumerSecret)

            val twitterUser = TwitterApi.showUser(screenName).blockingGet()
            user.displayName = twitterUser.name

            twitterUser.screenName?.let { screenName ->
                val template = App.instance.getString(R.string.twitter_avatar_url)
                val url = template.replace("\$SCREEN_NAME", screenName)

                // Save image to ParseFile
                val contentDownloader = ContentDownloader(OkHttpClient.Builder())
                val data = contentDownloader.fetchBytes(url).blockingGet()
                user.avatarImageFile = ParseFile(data).apply { save() }
            }

            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }

    private fun ensureExamVersion(user: User) {
        val versionMetadata = QuestionCache.questionsMetadata.blockingGet()
        // Only when no question metadata is cached does it sync metadata and stamp the user with
        // that version; otherwise the user is left unchanged.
        if (versionMetadata.orNull() == null) {
            val metadata = QuestionCache.syncUserMetadata(App.instance)
                    .blockingGet()

            AccountManager.stampUserVersion(user, metadata.version)
        }
    }

    /**
     * Both subscriptions are started without keeping a Disposable or waiting, so they run
     * independently of the caller's Completable.
     */
    @SuppressLint("CheckResult")
    private fun initializeNewUser(user: User) {
        ensureExamVersion(user)

        IntercomManager.registerUser().subscribe()

        SubscriptionCache.fetchSubscriptions(user).subscribe()
    }
}
