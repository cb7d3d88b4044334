/*
 * Keeps the signed-in user and their app and exam metadata in memory, backed by labelled local
 * pins and the Parse backend. Sign-up and login go through Parse, and sign-up also creates and
 * stores a default app metadata record. Most calls block inside Single.defer or Completable.defer,
 * so the network and disk work runs on whatever scheduler subscribes. loadCurrentUser and
 * ensureSynced rebuild the in-memory state from Parse's current user, a stored session token and
 * the pinned metadata. The sync methods refresh that state from the network and report failure as
 * false rather than as an error.
 */
package com.cyriro.data.store

import android.content.Context
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseQuery
import com.parse.ParseUser
import com.cyriro.App
import com.cyriro.account.ConnectivityChecker
import com.cyriro.account.LocalCache
import com.cyriro.core.getFirstOptional
import com.cyriro.core.getFirstOptionalAsSingle
import com.cyriro.core.isLowerCase
import com.cyriro.data.AppPreferences
import com.cyriro.error.NoInternetException
import com.cyriro.error.NoUserException
import com.optional.core.Optional
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import java.util.Date
import java.util.UUID
import timber.log.Timber

object AccountManager {

    /**
     * A getter, so each access reads App.instance.preferences again instead of holding a
     * reference.
     */
    private val sessionStore get() = App.instance.preferences

    /**
     * Only fetchCachedAppMetadata takes this lock; the other writes to appMetadata and currentUser
     * run without it.
     */
    private val lock: Any = Any()

    /**
     * Set by signUp and setCurrentUser; logIn returns its user without setting it.
     */
    private var currentUser: User? = null

    var appMetadata: UserAppMetadata? = null
    var examMetadata: UserExamMetadata? = null

    /**
     * Neither random value is returned or kept here, so the account can only be reached again
     * through the session that signUp leaves behind.
     */
    fun createAnonymousUser(): Single<User> {
        Timber.d("Creating anonymous user")
        val username = UUID.randomUUID().toString()
        val password = UUID.randomUUID().toString()
        return signUp(username, password)
    }

    fun logIn(context: Context, username: String, password: String): Single<User> = Single.defer {
        if (!ConnectivityChecker.hasInternet(context)) throw NoInternetException()
        val user = try {
            ParseUser.logIn(username, password)
        } catch (e: ParseException) {
            val correctedUsername = queryUsernameForEmail(username)
            when (correctedUsername) {
                null -> throw ParseException(ParseException.EMAIL_NOT_FOUND, "Email not found")
                username -> throw e // Correct username but something else is wrong
                else -> ParseUser.logIn(correctedUsername, password).apply {
                    // Correct entry in DB
                    if (!correctedUsername.isLowerCase) {
                        setEmail(correctedUsername.toLowerCase())
                        setUsername(correctedUsername.toLowerCase())
                        save()
                    }
                }
            }
        }
        // The cast throws if Parse returned a ParseUser that is not a User.
        Single.just(user as User)
    }

    /**
     * Blocks until the sign-up task finishes and rethrows its error, so the Single fails before
     * anything is pinned. The session token is not written to preferences here, unlike
     * setCurrentUser.
     */
    fun signUp(username: String, password: String, email: String? = null): Single<User> = Single.defer {
        val user = User().apply {
            setUsername(username)
            email?.let { this.email = it }
            setPassword(password)
        }
        val task = user.signUpInBackground()
        task.waitForCompletion()
        task.error?.let { throw it }
        LocalCache.pin(user)

        currentUser = user

        // buildAppMetadata reads user.objectId, which the completed sign-up assigns, so this must
        // come after waitForCompletion.
        val metadata = buildAppMetadata(user)
        LocalCache.pinWithLabel("UserAppMetadata", metadata)
        metadata.save()

        appMetadata = metadata

        LocalCache.pinUser(user)
        Single.just(user)
    }

    fun setCurrentUser(user: User?) {
        // Compared by objectId, so a new object for the same user keeps the old instance and
        // token. Passing null while a user is set clears both.
        if (currentUser?.objectId != user?.objectId) {
            currentUser = user
            sessionStore.sessionToken = user?.sessionToken
        }
    }

    /**
     * The in-memory value wins. Otherwise the local pin labelled "UserAppMetadata" is queried and
     * any hit is kept in appMetadata. When nothing is pinned, an empty Optional is returned and
     * nothing is stored.
     */
    fun fetchCachedAppMetadata(): Single<Optional<UserAppMetadata>> = Single.defer {
        synchronized(lock) {
            if (appMetadata == null) {
                val query = ParseQuery.getQuery<UserAppMetadata>("TEUserAppMetadata")
                query.fromPin("UserAppMetadata")
                val result = query.getFirstOptional()
                if (result.isPresent) {
                    appMetadata = result.orNull()
                }
                Timber.d("Returning pin user app metadata")
                Single.just(result)
            } else {
                Timber.d("Returning cached user app metadata")
                Single.just(Optional<UserAppMetadata>(appMetadata))
            }
        }
    }


    /**
     * An unsaved user is saved first so it has an objectId for the query. A missing record is
     * created with defaults, pinned and saved, while other ParseExceptions propagate. The result
     * is not stored in appMetadata.
     */
    fun fetchAppMetadata(user: User?): Single<UserAppMetadata> = Single.defer {
        if (user == null) { throw NoUserException() }
        if (user.objectId == null) {
            user.save()
        }

        // Fetch from network, create if empty
        val query = UserAppMetadata.factory.queryByUserIdAndAppId(user.objectId, readAppId())
        try {
            Single.just(query.first)
        } catch (e: ParseException) {
            if (e.code != ParseException.OBJECT_NOT_FOUND) throw e
            // No UserAppMetadata found, create brand new with empty values
            val metadata = buildAppMetadata(user)
            LocalCache.pinWithLabel("UserAppMetadata", metadata)
            metadata.save()
            Single.just(metadata)
        }
    }

    /**
     * Unlike fetchAppMetadata, a missing record yields an empty Optional and nothing is created.
     */
    fun fetchAppMetadataResult(user: User): Single<Optional<UserAppMetadata>> = Single.defer {
        UserAppMetadata.factory.queryByUserIdAndAppId(user.objectId, readAppId()).getFirstOptionalAsSingle()
    }

    /**
     * Blocks on the exam metadata cache for the exam guid before the user is checked. A null user
     * gives NoUserException even when the guid is also null. A missing record yields an empty
     * Optional.
     */
    fun fetchExamMetadata(): Single<Optional<UserExamMetadata>> = Single.defer {
        val user = currentUser
        val examGuid = ExamMetadataCache.fetchMetadata().blockingGet().examGuid
        if (user != null && examGuid != null) {
            val query = UserExamMetadata.factory.queryByUserAndExamGuid(user, examGuid)
            try {
                Single.just(Optional<UserExamMetadata>(query.first))
            } catch (e: ParseException) {
                if (e.code != ParseException.OBJECT_NOT_FOUND) throw e
                Single.just(Optional<UserExamMetadata>())
            }
        } else if (user == null) {
            throw NoUserException()
        } else {
            throw IllegalStateException("No examGuid when fetching UserExamMetadata.")
        }
    }

    /**
     * Checks network for an account with the given username.
     */
    fun checkAccountExists(username: String): Single<Boolean> =
            Single.defer { Single.just(queryUsernameForEmail(username) != null) }

    /**
     * Sends a password reset e-mail, but only for accounts of the "email" user type.
     */
    fun requestPasswordReset(email: String): Completable =
            Completable.defer {
                // Any result other than "email", including null, leads to PasswordResetException.
                val userType = ParseCloud.callFunction<String>("userType", mapOf("email" to email))
                if (userType == "email") {
                    ParseUser.requestPasswordReset(email)
                } else {
                    throw PasswordResetException()
                }
                Completable.complete()
            }

    /**
     * Overwrites the device id and user version values.
     */
    fun stampUserVersion(user: User, version: String) {
        // Only pins locally; saveQuestionsVersion is the path that also sends the change to the
        // backend.
        user.deviceId = App.instance.preferences.deviceId
        user.version = version
        // Pin the updated user locally.
        cacheUser(user)
    }

    /**
     * Resets the question and QotD counters of the given metadata and pins it locally.
     */
    fun resetAppMetadata(metadata: UserAppMetadata) {
        // studyTimeFrequency and initialLaunchDate are left as they are, and nothing is sent to
        // the backend.
        metadata.attemptedQotDAnswers = 0
        metadata.correctQotDAnswers = 0
        metadata.isExperiencedAllFreeQuestions = false
        metadata.flaggedQuestions = false
        metadata.clearQotdAnswerDate()
        metadata.questionsSeen = 0
        cacheAppMetadata(metadata)
    }

    /**
     * Uploads the image as the avatar of the given user and saves the user.
     */
    fun uploadImage(user: User, image: File): Completable =
            Completable.defer {
                // user.save() blocks, and its failure surfaces as the Completable's error.
                user.avatarImageFile = ParseFile(image)
                user.save()
                Completable.complete()
            }

    /**
     * Persists [User] locally.
     */
    fun cacheUser(user: User) {
        LocalCache.pin(user)
    }

    /**
     * Saves [User] to the backend and persists it locally.
     */
    fun save(user: User) {
        // The pin happens first, and saveEventually returns without waiting for the network.
        cacheUser(user)
        user.saveEventually()
    }

    fun saveUser(user: User) = save(user)

    /**
     * Saves [UserAppMetadata] to the backend and persists it locally.
     */
    fun saveProfile(profile: UserAppMetadata) {
        cacheAppMetadata(profile)
        profile.saveEventually()
    }

    /**
     * Stamps the device id and content version on the user and saves it.
     */
    fun saveQuestionsVersion(user: User, version: String) {
        stampUserVersion(user, version)
        save(user)
    }

    /**
     * Persists [UserAppMetadata] locally
     */
    fun cacheAppMetadata(userAppMetadata: UserAppMetadata) {
        LocalCache.pinWithLabel("UserAppMetadata", userAppMetadata)
    }

    /**
     * Persists [UserExamMetadata] locally
     */
    fun cacheExamMetadata(userExamMetadata: UserExamMetadata) {
        LocalCache.pinWithLabel("UserExamMetadata", userExamMetadata)
    }

    /**
     * The order is the in-memory user, then Parse's current user, then a blocking become() with
     * the stored token. A failed restore is logged and null is returned.
     */
    fun loadCurrentUser(): User? = run {
        if (currentUser == null) {
            val user = ParseUser.getCurrentUser() as? User
            val sessionToken = sessionStore.sessionToken
            if (user != null) {
                setCurrentUser(user)
            } else if (sessionToken != null) {
                try {
                    Timber.d("No local user, restoring from session token")
                    setCurrentUser(ParseUser.become(sessionToken) as User)
                } catch (e: ParseException) {
                    Timber.e(e)
                }
            }
        }
        currentUser
    }

    /**
     * Also returns true when there is no Parse current user, because nothing is fetched. Any
     * exception from the fetch gives false.
     */
    fun refreshCurrentUser(): Single<Boolean> = Single.defer {
        try {
            ParseUser.getCurrentUser()?.fetch()
            Single.just(true)
        } catch (e: Exception) {
            Timber.e(e)
            Single.just(false)
        }
    }

    /**
     * A null currentUser throws from the !! inside the try, so it comes back as false. appMetadata
     * changes only when the server has a record.
     */
    fun syncAppMetadata(): Single<Boolean> = Single.defer {
        try {
            val start = System.currentTimeMillis()
            val newData = fetchAppMetadataResult(currentUser!!).blockingGet().orNull()
            if (newData != null) {
                appMetadata = newData
                newData.pinInBackground("UserAppMetadata")
            }
            Timber.tag("PerfMatters")
            Timber.d("Sync user app metadata - ${System.currentTimeMillis() - start}ms")
            Single.just(true)
        } catch (e: Exception) {
            Timber.e(e)
            Single.just(false)
        }
    }

    /**
     * fetchExamMetadata's errors for a missing user or exam guid are caught here and reported as
     * false.
     */
    fun syncExamMetadata(): Single<Boolean> = Single.defer {
        try {
            val start = System.currentTimeMillis()
            val newData = fetchExamMetadata().blockingGet().orNull()

            if (newData != null) {
                examMetadata = newData
                newData.pinInBackground("UserExamMetadata")
            }
            Timber.tag("PerfMatters")
            Timber.d("Sync user exam metadata - ${System.currentTimeMillis() - start}ms")
            Single.just(true)
        } catch (e: Exception) {
            Timber.e(e)
            Single.just(false)
        }
    }

    /**
     * The fast-path check runs when ensureSynced is called, not on subscription. The deferred
     * branch may call become() over the network but reads metadata only from memory or the pin.
     */
    fun ensureSynced(): Completable = when {
        currentUser != null && appMetadata != null -> Completable.complete()
        else ->
            Completable.defer {
                val user = loadCurrentUser()
                if (user != null) {
                    val metadataResult = fetchCachedAppMetadata().blockingGet()
                    if (metadataResult.isPresent) {
                        appMetadata = metadataResult.orNull()

                        return@defer Completable.complete()
                    }
                } else {
                    return@defer Completable.error(Exception("No user"))
                }

                return@defer Completable.error(Exception("No metadata"))
            }
    }

    /**
     * Counters and flags start at zero or false. launchedAppBefore and
     * shouldShowFirstLaunchMessage are both set to true.
     */
    private fun buildAppMetadata(user: User): UserAppMetadata =
            UserAppMetadata().apply {
                userId = user.objectId
                appId = readAppId()

                studyTimeFrequency = 0
                questionsSeen = 0
                correctQotDAnswers = 0
                attemptedQotDAnswers = 0
                isExperiencedAllFreeQuestions = false
                isQuestionsOfTheDay = false
                flaggedQuestions = false
                initialLaunchDate = Date()
                launchedAppBefore = true
                shouldShowFirstLaunchMessage = true
            }

    private fun readAppId(): String = App.instance.appId

    /**
     * Any non-String result from the cloud function, including null, is treated as no account.
     */
    private fun queryUsernameForEmail(email: String): String? {
        return ParseCloud.callFunction<Any?>("hasAccountForEmail", mapOf("email" to email)) as? String
    }
}
