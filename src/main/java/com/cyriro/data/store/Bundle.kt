/*
 * Wraps the Parse Bundle class and checks whether its exams list holds a given exam GUID.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.lanvivex.synthesize.getListOrEmpty

@ParseClassName("Bundle")
class Bundle : ParseObject() {

    val exams: List<ExamMetadata> get() = getListOrEmpty("exams")

    /**
     * A null GUID always yields false.
     */
    fun hasExam(examGuid: String?): Boolean {
        return examGuid != null
                && exams.any { it.examGuid == examGuid }
    }

    companion object
}
