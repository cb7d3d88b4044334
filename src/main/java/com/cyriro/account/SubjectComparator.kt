package com.cyriro.account

import com.cyriro.model.KnowledgeAreaProgress

/** Orders subjects by their share of correct answers: the best first when [bestFirst], else the worst first. */
class SubjectComparator(private val bestFirst: Boolean) : Comparator<KnowledgeAreaProgress> {
    override fun compare(a: KnowledgeAreaProgress, b: KnowledgeAreaProgress): Int {
        val result = ratio(a).compareTo(ratio(b))
        return if (bestFirst) -result else result
    }

    private fun ratio(progress: KnowledgeAreaProgress): Double =
        if (progress.answeredQuestions == 0) 0.0 else progress.correctQuestions.toDouble() / progress.answeredQuestions
}
