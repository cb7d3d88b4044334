package com.cyriro.model

/** Which plan a question belongs to. */
enum class QuestionType { FREE, CLASSIC, ULTIMATE }
