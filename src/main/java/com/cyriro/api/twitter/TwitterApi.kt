/*
 * Holds one lazily built Retrofit client for the Twitter REST API, whose requests are signed with
 * OAuth consumer credentials. setConsumerKeys stores the key and secret. The first showUser call
 * builds the client with whatever values are stored at that moment. Keys must therefore be set
 * before that first call, because later changes never reach the existing signer.
 */
package com.cyriro.api.twitter

import com.cyriro.shared.json.moshi
import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer
import se.akerfeldt.okhttp.signpost.SigningInterceptor
import com.cyriro.App
import com.cyriro.ceh.R

object TwitterApi {

    private var consumerKey = ""
    private var consumerSecret = ""

    // Created on first use, signing requests with the consumer keys set at that time
    private val twitterService: TwitterService by lazy {
        val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(SigningInterceptor(OkHttpOAuthConsumer(consumerKey, consumerSecret)))
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(App.instance.getString(R.string.twitter_api_url))
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()

        retrofit.create(TwitterService::class.java)
    }

    /**
     * Touching twitterService here triggers the lazy build. The returned Single sends the request
     * only when it is subscribed.
     */
    fun showUser(screenName: String): Single<TwitterUser> = twitterService.getUserByScreenName(screenName)

    /**
     * Only updates the stored fields; it does not rebuild twitterService once it exists.
     */
    fun setConsumerKeys(consumerKey: String, consumerSecret: String) {
        this.consumerKey = consumerKey
        this.consumerSecret = consumerSecret
    }
}
