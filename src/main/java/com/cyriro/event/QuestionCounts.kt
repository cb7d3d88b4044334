/*
 * Wraps one PracticeStats value in a class with a read-only property.
 */
package com.cyriro.event

import com.cyriro.model.PracticeStats

class QuestionCounts(val questionCounts: PracticeStats)
