package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Bundle")
class Bundle2 : ParseObject() {

    val exams: List<ExamMetadata> get() = com.lanvivex.synthesize.a.a(this, "exams")

    fun hasExam(examGuid: String?): Boolean {
        return examGuid != null
                && exams.any { it.examGuid == examGuid }
    }

    companion object
}
