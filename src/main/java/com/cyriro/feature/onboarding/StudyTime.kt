package com.cyriro.feature.onboarding

/** When the user prefers to study. */
enum class StudyTime { Morning, Afternoon, Evening }
