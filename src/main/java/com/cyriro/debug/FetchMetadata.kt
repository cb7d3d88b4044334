package com.cyriro.debug

import com.cyriro.data.store.QuestionsMetadata
import g.c.q
import java.util.concurrent.Callable

object FetchMetadata : Callable<q<List<QuestionsMetadata>>> {
    override fun call(): q<List<QuestionsMetadata>> =
        q.a(QuestionsMetadata.query().find())
}
