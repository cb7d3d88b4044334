package com.cyriro

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.User
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.UUID

/** Test helpers: calls to the backend stand-in (stubs/server) that the app itself doesn't make, and threads. */
object Backend {
    /**
     * Every helper call goes to this base URL; a path such as "users" or
     * "functions/recordQuizAnswers" is appended as is.
     */
    private const val URL = "http://127.0.0.1:1337/parse/"
    private val client = OkHttpClient()

    /**
     * Keeps the first 12 characters of a random UUID (8 hex digits, a dash, then 3 more), so each
     * test signs up an address no earlier run has used.
     */
    fun newEmail() = "u${UUID.randomUUID().toString().take(12)}@example.com"

    /** Signs a user up as another device would; returns its JSON (objectId, sessionToken). */
    fun signUp(username: String, password: String): JSONObject = post("users", JSONObject().put("username", username).put("password", password))

    /** Removes the account that signs in with [provider]'s [id], as if that account had never signed in. */
    fun deleteSocialAccount(provider: String, id: String) {
        // A POST to users with authData signs in as that provider id, creating the account if
        // needed. The reply carries the objectId and sessionToken the delete needs.
        val user = post("users", JSONObject().put("authData", JSONObject().put(provider, JSONObject().put("id", id))))
        // Parse lets a user be deleted only with that user's own session token.
        send("DELETE", "users/" + user.getString("objectId"), null, user.getString("sessionToken"))
    }

    /**
     * A null session token sends no X-Parse-Session-Token header, so the call runs with no
     * signed-in user.
     */
    fun post(path: String, body: JSONObject, sessionToken: String? = null) = send("POST", path, body, sessionToken)

    fun get(path: String, sessionToken: String? = null) = send("GET", path, null, sessionToken)

    fun send(method: String, path: String, body: JSONObject?, sessionToken: String?): JSONObject {
        val request = Request.Builder().url(URL + path)
            .header("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID")
            .header("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY")
            .apply { sessionToken?.let { header("X-Parse-Session-Token", it) } }
            .method(method, body?.let { RequestBody.create(MediaType.parse("application/json"), it.toString()) }).build()
        // An error status does not throw: its JSON error body is returned like a success. A body
        // that is not JSON throws JSONException, and use closes the response either way.
        client.newCall(request).execute().use { return JSONObject(it.body()!!.string()) }
    }
}

/** Runs [block] off the main thread, as the app runs its data work (Room refuses the main thread). */
fun <T : Any> io(block: () -> T): T = Single.fromCallable(block).subscribeOn(Schedulers.io()).blockingGet()

/** The exception [block] ends in, unwrapped from Rx's RuntimeException. */
fun failureOf(block: () -> Unit): Throwable {
    // The !! fails the test with a NullPointerException if the block completes without throwing.
    val error = runCatching { io(block) }.exceptionOrNull()!!
    // blockingGet wraps checked exceptions in a plain RuntimeException. Only that exact class is
    // unwrapped, so an app's own RuntimeException subclass comes back as thrown.
    return if (error.javaClass == RuntimeException::class.java && error.cause != null) error.cause!! else error
}

/** A new email account, signed in with the shipped question bank imported, as after onboarding. */
fun signInWithBank(password: String = "secret1"): User = io {
    val email = Backend.newEmail()
    val user = AccountManager.signUp(email, password, email).blockingGet()
    // The account is made current before the metadata sync, so the sync runs for this account.
    AccountManager.setCurrentUser(user)
    QuestionCache.syncUserMetadata(App.instance).blockingGet()
    user
}
