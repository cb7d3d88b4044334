package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.data.store.QuestionMetrics

/** Today's question of the day with the user's metric of it. */
class QotdResult(val question: Question, val metric: QuestionMetrics)
