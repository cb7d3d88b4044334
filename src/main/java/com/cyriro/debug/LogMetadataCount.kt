package com.cyriro.debug

import com.cyriro.data.store.QuestionsMetadata
import g.c.x.f_2

object LogMetadataCount : f_2<List<QuestionsMetadata>> {
    override fun a(list: List<QuestionsMetadata>) {
        p.a.a.a("Number of question metadatas in remote: ${list.size}")
    }
}
