/*
 * A Consumer that logs at debug level, through Timber, how many QuestionsMetadata entries the list
 * it receives holds.
 */
package com.cyriro.debug

import com.cyriro.data.store.QuestionsMetadata
import io.reactivex.functions.Consumer
import timber.log.Timber

object LogMetadataCount : Consumer<List<QuestionsMetadata>> {
    override fun accept(list: List<QuestionsMetadata>) {
        Timber.d("Number of question metadatas in remote: ${list.size}")
    }
}
