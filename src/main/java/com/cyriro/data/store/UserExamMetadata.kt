package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The user's metadata for one exam (by its guid), shared by the apps of that exam.
 */
@ParseClassName("TEUserExamMetadata")
class UserExamMetadata : ParseObject() {

    companion object factory {
        fun queryByUserAndExamGuid(user: User, examGuid: String): ParseQuery<UserExamMetadata> =
            ParseQuery.getQuery(UserExamMetadata::class.java).whereEqualTo("user", user).whereEqualTo("examGuid", examGuid)
    }
}
