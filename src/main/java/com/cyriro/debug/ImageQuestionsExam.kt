/*
 * Builds a debug exam from every cached question that has an image. It blocks on the cache and on
 * exam generation inside call(), and throws when no such question exists.
 */
package com.cyriro.debug

import com.cyriro.account.SubscriptionManager
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.model.ExamQuestions
import io.reactivex.Single
import java.util.concurrent.Callable

object ImageQuestionsExam : Callable<Single<ExamQuestions>> {
    override fun call(): Single<ExamQuestions> {
        val questions = QuestionCache.allQuestions
                .blockingGet()
                .values
                .filter { it.questionImage != null }
        if (questions.isEmpty()) {
            throw Exception("No questions with images found")
        }
        val config = ExamConfig.create(
                1,
                questions.map { it.serial })
        // Overrides the count that create() took from the serial list, so 30 image questions still
        // ask for 100.
        config.questionCount = 100
        return Single.just(ExamRepository.generateExam(config, SubscriptionManager.isPremium()).blockingGet())
    }
}
