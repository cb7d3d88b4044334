package com.cyriro.debug

import com.cyriro.data.store.QotdRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import g.c.b
import g.c.e_2
import java.util.Calendar
import java.util.Random
import java.util.concurrent.Callable

class SimulateAnswer(private val now: Calendar) : Callable<e_2> {
    override fun call(): b {
        val metric = QuestionMetricsCache.instance.loadCachedMetrics().get()
            .values
            .lastOrNull { it.qotdDate == null }
            ?: throw IllegalStateException("Couldn't find a metric")
        val question = QuestionCache.getQuestionBySerial(metric.questionSerial).get()
        val correct = Random().nextBoolean()
        val answer = if (correct) question.answer else question.distractors[0]
        val error = QotdRepository.submitAnswer(question, answer, correct, now.time).b()
        if (error != null) {
            throw error as Exception
        }
        return b.c()
    }
}
