/*
 * Converts an Export.Item into a Question, turning integer flags into booleans, gathering the
 * numbered answer and distractor fields into ordered lists and taking image paths from an optional
 * images block.
 */
package com.cyriro.core

import com.cyriro.account.ListBuilder
import com.cyriro.data.Question
import com.cyriro.shared.Export

/**
 * Maps an [Export.Item] to a domain [Question].
 */
fun Export.Item.toQuestion(): Question {
    // Only exactly 1 counts as true; isSpecial sets isFree.
    val isClassic = this.isClassic == 1
    val isFree = isSpecial == 1
    // Entries go in field-number order, answer first.
    val answers = ArrayList<String>()
    ListBuilder.addIfPresent(answers, answer)
    ListBuilder.addIfPresent(answers, answer2)
    ListBuilder.addIfPresent(answers, answer3)
    ListBuilder.addIfPresent(answers, answer4)
    ListBuilder.addIfPresent(answers, answer5)
    ListBuilder.addIfPresent(answers, answer6)
    val distractors = ArrayList<String>()
    ListBuilder.addIfPresent(distractors, distractor1)
    ListBuilder.addIfPresent(distractors, distractor2)
    ListBuilder.addIfPresent(distractors, distractor3)
    ListBuilder.addIfPresent(distractors, distractor4)
    ListBuilder.addIfPresent(distractors, distractor5)
    ListBuilder.addIfPresent(distractors, distractor6)
    // Each !! throws NullPointerException if that field is null; a null images block nulls all
    // three image fields.
    return Question(
            serial = serial!!,
            type = type!!,
            isFree = isFree,
            isClassic = isClassic,
            knowledgeArea = knowledgeArea!!,
            subCategory = subCategory,
            question = question!!,
            answer = answer!!,
            answers = answers,
            explanation = explanation,
            passage = passage,
            reference = reference,
            distractors = distractors,
            questionImage = images?.question,
            explanationImage = images?.explanation,
            passageImage = images?.passage
    )
}
