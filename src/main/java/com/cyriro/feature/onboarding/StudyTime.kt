package com.cyriro.feature.onboarding

/** When the user prefers to study: [minutes] after midnight, and [goal], the study-reminder frequency it sets (1 = daily). */
enum class StudyTime(val minutes: Long, val goal: Int = 1) { Morning(8 * 60L), Afternoon(13 * 60L), Evening(19 * 60L) }
