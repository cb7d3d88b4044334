package com.cyriro.data.store

import com.cyriro.model.WyzantTutor
import com.parse.ParseCloud
import io.reactivex.Completable
import io.reactivex.Single

/** Wyzant tutors, asked of the backend's cloud functions; the answers are kept for the session. */
object WyzantRepository {
    private var available: Boolean? = null
    private var cachedTutors: List<WyzantTutor>? = null

    /** Whether tutors are available. */
    fun status(): Single<Boolean> = Single.fromCallable {
        available ?: ParseCloud.callFunction<Map<String, Any>>("wyzantStatus", emptyMap<String, Any>())["available"]
            .let { it == true }
            .also { available = it }
    }

    fun tutors(): Single<List<WyzantTutor>> = Single.fromCallable {
        cachedTutors ?: WyzantTutor.parseList(ArrayList(ParseCloud.callFunction<List<Map<String, Any>>>("wyzantTutors", emptyMap<String, Any>())))
            .also { cachedTutors = it }
    }

    /** Sends the user's contact request to [tutor]. */
    fun sendTutorContact(tutor: WyzantTutor, firstName: String, lastName: String, email: String, phone: String, zip: String): Completable =
        Completable.fromAction {
            ParseCloud.callFunction<String>("contactTutor", mapOf("tutorId" to tutor.id, "firstName" to firstName,
                "lastName" to lastName, "email" to email, "phone" to phone, "zip" to zip))
        }
}
