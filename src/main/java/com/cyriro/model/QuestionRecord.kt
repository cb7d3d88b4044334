/*
 * Joins a question, its answer record and its metrics, and derives a tag set from what was
 * answered.
 */
package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.data.store.AnswerRecord
import com.cyriro.data.store.QuestionMetrics

class QuestionRecord(val question: Question, val answerRecord: AnswerRecord, val metric: QuestionMetrics) {
  val tags: Set<String>
    get() {
      return with(answerRecord) {
        // Recomputed on every read. Selected answers win, sorted, so [C, A] gives {A, C}.
        // Otherwise blank or null text gives an empty set, and any other text becomes a single
        // tag.
        when {
          selectedAnswers.isNotEmpty() -> selectedAnswers.toSortedSet()
          selectedAnswerText.isNullOrBlank() -> setOf()
          else -> setOf(selectedAnswerText!!)
        }
      }
    }
}
