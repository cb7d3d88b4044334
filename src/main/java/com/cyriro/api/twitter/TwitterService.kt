package com.cyriro.api.twitter

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Responses are decoded into TwitterUser by the Moshi converter configured in TwitterApi.
 */
interface TwitterService {

    /**
     * Returns the user with the given screen name.
     *
     * @param screenName The screen name of the user to look up.
     */
    @GET("users/show.json")
    fun getUserByScreenName(@Query("screen_name") screenName: String): Single<TwitterUser>

    companion object
}
