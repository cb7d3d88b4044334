package com.cyriro.cache

import com.cyriro.App
import com.cyriro.data.store.QuestionCache
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.util.concurrent.Callable

// deferred so the questions metadata is read only when the completable is subscribed to
class CacheClearer {
  fun clearCache(): Completable {
    return Completable.defer(ClearCacheTask)
  }

  private object ClearCacheTask : Callable<CompletableSource> {
    override fun call(): Completable {
      // Blocks until the metadata loads. Content is unpinned only when metadata exists; otherwise
      // nothing is cleared and it still completes.
      QuestionCache.questionsMetadata.blockingGet().orNull()?.let { App.instance.syncManager.unpinContent() }
      return Completable.complete()
    }
  }
}
