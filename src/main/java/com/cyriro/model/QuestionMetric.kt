/*
 * Pairs a question with its QuestionMetrics as read-only properties.
 */
package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.data.store.QuestionMetrics

class QuestionMetric(val question: Question, val metric: QuestionMetrics)
