/*
 * A question's flagged state and correctness; correct is nullable, allowing a third state.
 */
package com.cyriro.model

import com.cyriro.data.Question

class QuestionResult(val question: Question, val flagged: Boolean, val correct: Boolean?)
