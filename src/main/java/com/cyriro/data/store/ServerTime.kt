package com.cyriro.data.store

import com.parse.ParseCloud
import io.reactivex.Single
import java.util.Date

/** The backend's clock, so that a wrong device date can't extend an access. */
object ServerTime {
    private var offset = 0L

    fun fetch(): Single<Date> = Single.fromCallable {
        ParseCloud.callFunction<Date>("serverTime", emptyMap<String, Any>()).also {
            offset = it.time - System.currentTimeMillis()
        }
    }

    /** The server's time now, from the offset of the last [fetch]. */
    fun getServerTime(): Date = Date(System.currentTimeMillis() + offset)
}
