/*
 * Runs the QuestionsMetadata query as soon as call() runs and wraps the list it finds in an
 * already-completed Single.
 */
package com.cyriro.debug

import com.cyriro.data.store.QuestionsMetadata
import io.reactivex.Single
import java.util.concurrent.Callable

object FetchMetadata : Callable<Single<List<QuestionsMetadata>>> {
    override fun call(): Single<List<QuestionsMetadata>> =
        Single.just(QuestionsMetadata.createQuery().find())
}
