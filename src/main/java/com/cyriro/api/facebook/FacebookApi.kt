/*
 * Wraps a lazily built Retrofit client for the Facebook service interface and keeps one access
 * token that getMe, getPicture and getUser send with every request; call setAccessToken first,
 * because the token starts empty.
 */
package com.cyriro.api.facebook

import com.cyriro.shared.json.MoshiProvider
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import com.cyriro.App
import com.cyriro.ceh.R

object FacebookApi {

  private var accessToken: String = ""

  /**
   * Built on first use, so App.instance must already exist when the first request is made.
   */
  private val facebookService by lazy {
    Retrofit.Builder()
        .baseUrl(App.instance.getString(R.string.facebook_api_url))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create(MoshiProvider.moshi()))
        .build().create(FacebookService::class.java)
  }

  fun setAccessToken(accessToken: String) {
    this.accessToken = accessToken
  }

  fun getMe() = facebookService.getMe(accessToken)

  fun getPicture() = facebookService.getPicture(accessToken)

  fun getUser(userId: String) = facebookService.getUser(userId, accessToken)
}
