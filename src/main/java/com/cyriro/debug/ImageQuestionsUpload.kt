package com.cyriro.debug

import com.cyriro.account.SubscriptionManager
import com.cyriro.data.store.ExamRepository
import com.cyriro.data.store.QuestionCache
import com.cyriro.exam.ExamConfig
import com.cyriro.model.ExamQuestions
import g.c.q
import java.util.concurrent.Callable

object ImageQuestionsUpload : Callable<q<ExamQuestions>> {
    override fun call(): q<ExamQuestions> {
        val questions = QuestionCache.getAllQuestions()
                .get()
                .values
                .filter { it.questionImage != null }
        if (questions.isEmpty()) {
            throw Exception("No questions with images found")
        }
        val config = ExamConfig.create(
                1,
                questions.map { it.serial })
        config.questionCount = 100
        return q.a(ExamRepository.generateExam(config, SubscriptionManager.isPremium()).get())
    }
}
