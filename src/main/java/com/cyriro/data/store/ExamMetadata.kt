/*
 * Parse object for the ExamMetadata class, with a query filtered by appId; nativeAppName throws if
 * the field is missing, while examGuid may be null.
 */
package com.cyriro.data.store

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("ExamMetadata")
class ExamMetadata : ParseObject() {
    companion object {
        fun queryByAppId(appId: String): ParseQuery<ExamMetadata> {
            return ParseQuery.getQuery<ExamMetadata>("ExamMetadata").apply {
                whereEqualTo("appId", appId)
            }
        }
    }

    val nativeAppName: String get() = getString("nativeAppName")!!

    val examGuid: String? get() = getString("examGuid")
}
