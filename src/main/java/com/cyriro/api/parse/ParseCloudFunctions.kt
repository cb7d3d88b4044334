/*
 * Declares Retrofit endpoints for three Parse cloud functions. Each is a POST with fixed
 * application headers and a per-call session token header. Each returns the raw body as an RxJava
 * Single, so decoding the JSON is left to the caller.
 */
package com.cyriro.api.parse

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ParseCloudFunctions {

    @POST("functions/fetchQotD")
    @Headers("X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID",
            "X-Parse-REST-API-Key: YOUR_PARSE_REST_API_KEY",
            "Content-Type: application/json")
    fun fetchQotD(@Header("X-Parse-Session-Token") sessionToken: String,
                  @Query("appId") appId: String,
                  @Query("compositeKey") examCompositeKey: String): Single<ResponseBody>

    @POST("functions/recordQotDAnswer")
    @Headers("X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID",
            "X-Parse-REST-API-Key: YOUR_PARSE_REST_API_KEY",
            "Content-Type: application/json")
    /**
     * The request object is serialized by whichever converter the Retrofit instance was built
     * with.
     */
    fun recordQotdAnswer(@Header("X-Parse-Session-Token") sessionToken: String,
                         @Body request: RecordQotdAnswerRequest): Single<ResponseBody>

    @POST("functions/recordQuizAnswers")
    @Headers("X-Parse-Application-Id: YOUR_PARSE_APPLICATION_ID",
            "X-Parse-REST-API-Key: YOUR_PARSE_REST_API_KEY",
            "Content-Type: application/json")
    fun recordQuizAnswers(@Header("X-Parse-Session-Token") sessionToken: String,
                          @Body request: RecordQuizAnswersRequest): Single<ResponseBody>

}
