/*
 * Retrofit interface issuing a GET to any full URL and emitting the raw response body.
 */
package com.cyriro.network

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface DownloadService {

    @GET
    fun fetchPage(@Url url: String): Single<ResponseBody>

}
