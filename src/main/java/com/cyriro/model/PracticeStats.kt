package com.cyriro.model

/** How many questions each plan holds: free, classic and the full (subscription) bank. */
data class PracticeStats(val freeCount: Int, val classicCount: Int, val subscriptionCount: Int)
