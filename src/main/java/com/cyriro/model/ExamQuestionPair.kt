/*
 * Pairs an in-progress exam question with a question as two read-only properties.
 */
package com.cyriro.model

import com.cyriro.data.InProgressExamQuestion
import com.cyriro.data.Question

class ExamQuestionPair(val inProgressExamQuestion: InProgressExamQuestion, val question: Question)
