package com.cyriro.debug

import com.cyriro.data.store.QuestionsMetadata
import g.c.x.f_2
import timber.log.Timber

object LogMetadataCount : f_2<List<QuestionsMetadata>> {
    override fun a(list: List<QuestionsMetadata>) {
        Timber.d("Number of question metadatas in remote: ${list.size}")
    }
}
