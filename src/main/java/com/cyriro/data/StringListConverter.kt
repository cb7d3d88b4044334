/*
 * Lets Room store List<String> columns as JSON text. One Moshi adapter is built on first use and
 * shared by every converter instance.
 */
package com.cyriro.data

import androidx.room.TypeConverter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class StringListConverter {

    companion object {
        private val adapterLazy: Lazy<JsonAdapter<List<String>>> = lazy {
            val moshi = Moshi.Builder()
                .build()

            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java))
        }

        private val adapter: JsonAdapter<List<String>> by adapterLazy
    }

    @TypeConverter
    fun toJson(someObjects: List<String>): String {
        // For example, listOf("a", "b") becomes the text ["a","b"].
        return adapter.toJson(someObjects)
    }

    @TypeConverter
    fun fromJson(json: String?): List<String> {
        return if (json == null) {
            emptyList()
        } else {
            // A null column and the JSON literal null both give an empty list; malformed text
            // makes Moshi throw.
            adapter.fromJson(json) ?: emptyList()
        }
    }
}
