/*
 * Declares the Retrofit endpoints that FacebookApi calls, each passing the access token as a query
 * parameter and returning an RxJava Single that emits the decoded response once.
 */
package com.cyriro.api.facebook

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FacebookService {
  @GET("me")
  fun getMe(@Query("access_token") accessToken: String): Single<MeResponse>

  @GET("{user_id}?fields=first_name,last_name,email,name")
  fun getUser(@Path("user_id") userId: String,
              @Query("access_token") accessToken: String): Single<UserResponse>

  @GET("me/picture?width=2000&height=2000&redirect=false")
  fun getPicture(@Query("access_token") accessToken: String): Single<PictureResponse>
}
