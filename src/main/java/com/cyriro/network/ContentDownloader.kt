/*
 * Downloads the full body of an arbitrary URL as bytes. It builds a Retrofit client from the given
 * OkHttp builder with an RxJava2 adapter, so fetchBytes returns a lazy Single.
 */
package com.cyriro.network

import io.reactivex.Single
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ContentDownloader(clientBuilder: OkHttpClient.Builder) {

    private val service: DownloadService

    init {
        service = Retrofit.Builder()
                .baseUrl("https://www.example.com")
                .client(clientBuilder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(DownloadService::class.java)
    }

    fun fetchBytes(url: String): Single<ByteArray> {
        // Defers building the request until subscription.
        return Single.defer {
            service.fetchPage(url).flatMap { body ->
                // Read the whole body, then release the connection
                val bytes = body.bytes()
                body.close()
                Single.just(bytes)
            }
        }
    }
}
