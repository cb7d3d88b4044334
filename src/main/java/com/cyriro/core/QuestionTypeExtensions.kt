/*
 * Classifies a question by its flags; isFree is checked first, so a question that is both free and
 * classic maps to FREE.
 */
package com.cyriro.core

import com.cyriro.data.Question
import com.cyriro.model.QuestionType

fun Question.toQuestionType(): QuestionType = when {
    isFree -> QuestionType.FREE
    isClassic -> QuestionType.CLASSIC
    else -> QuestionType.ULTIMATE
}
