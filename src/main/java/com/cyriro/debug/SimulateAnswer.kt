/*
 * Simulates one answer: it picks a cached metric without a qotdDate, answers that metric's
 * question right or wrong at random, and submits the answer through QotdRepository with the given
 * date. Every step blocks inside call(), which then returns an already-completed Completable.
 */
package com.cyriro.debug

import com.cyriro.data.store.QotdRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import io.reactivex.Completable
import io.reactivex.CompletableSource
import java.util.Calendar
import java.util.Random
import java.util.concurrent.Callable

class SimulateAnswer(private val date: Calendar) : Callable<CompletableSource> {
    override fun call(): Completable {
        // Uses the last matching metric in the cache's iteration order.
        val metric = QuestionMetricsCache.loadCachedMetrics().blockingGet()
            .values
            .lastOrNull { it.qotdDate == null }
            ?: throw IllegalStateException("Couldn't find a metric")
        val question = QuestionCache.getQuestionBySerial(metric.questionSerial).blockingGet()
        val correct = Random().nextBoolean()
        val answer = if (correct) question.answer else question.distractors[0]
        val error = QotdRepository.submitAnswer(question, answer, correct, date.time).blockingGet()
        if (error != null) {
            throw error as Exception
        }
        return Completable.complete()
    }
}
