/*
 * Keeps question records; metrics is a plain constructor parameter, not a stored property.
 */
package com.cyriro.model

import com.cyriro.data.store.QuestionMetrics

class MetricsResult(metrics: List<QuestionMetrics>, val questionRecords: List<QuestionRecord>)
