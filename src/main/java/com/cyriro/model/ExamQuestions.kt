/*
 * Data class holding an in-progress exam and its in-progress question list.
 */
package com.cyriro.model

import com.cyriro.data.InProgressExam
import com.cyriro.data.InProgressExamQuestion

data class ExamQuestions(val exam: InProgressExam, val questions: List<InProgressExamQuestion>)
