/*
 * Holds one ExamMetadata per process, fetched by appId on the first subscription and reused until
 * reset clears it.
 */
package com.cyriro.data.store

import io.reactivex.Single

object ExamMetadataCache : BaseRepository() {
    private val lock = Object()
    private var cachedMetadata: ExamMetadata? = null

    override fun reset() {
        super.reset()
        cachedMetadata = null
    }

    fun fetchMetadata(): Single<ExamMetadata> {
        return Single.defer {
            // The lock spans the blocking query, so concurrent first subscribers wait and only one
            // query fills the cache.
            synchronized(lock) {
                cachedMetadata.let { cache ->
                    if (cache == null)
                        Single.just(ExamMetadata.queryByAppId(appId).first.also { cachedMetadata = it })
                    else
                        Single.just(cache)
                }
            }
        }
    }
}
