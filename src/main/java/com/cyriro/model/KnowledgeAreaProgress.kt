/*
 * Fixed question counts for one knowledge area, plus a record list and an Exam set that start
 * empty.
 */
package com.cyriro.model

import com.cyriro.data.store.Exam

class KnowledgeAreaProgress(val knowledgeArea: String, val totalQuestions: Int, val answeredQuestions: Int,
    val correctQuestions: Int) {
  val records = mutableListOf<QuestionRecord>()
  val tags = mutableSetOf<Exam>()
}
