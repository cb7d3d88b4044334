package com.cyriro.shared.json

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date

/** The app's one Moshi: the generated adapters, and RFC 3339 dates for the cloud-function requests. */
object MoshiProvider {
    val moshi: Moshi = Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe()).build()

    fun get(): Moshi = moshi

    fun moshi(): Moshi = moshi
}

val moshi: Moshi get() = MoshiProvider.moshi
