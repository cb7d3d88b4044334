/*
 * Groups one questions metadata object with a collection of questions.
 */
package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.data.store.QuestionsMetadata

class ExamData(val metadata: QuestionsMetadata, val questions: Collection<Question>)
