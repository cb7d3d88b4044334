/*
 * Converts ParseCloudQotdExam to and from a JSON object with the keys examDate and examType.
 * fromJson matches each key against the options table and hands its value to the Date or String
 * adapter taken from the Moshi passed in. Each result is kept in a nullable local, and the
 * instance is built only after the object closes, so a missing key is reported at that point.
 * toJson writes both keys in a fixed order through the same two adapters.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class ParseCloudQotdExamJsonAdapter(moshi: Moshi) : JsonAdapter<ParseCloudQotdExam>() {
    /**
     * The order of keys here fixes the indexes selectName returns: 0 for examDate, 1 for examType
     * and -1 for any other name.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("examDate", "examType")

    private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(), "examDate")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "examType")

    override fun fromJson(reader: JsonReader): ParseCloudQotdExam {
        var examDate: Date? = null
        var examType: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If a key appears twice, its last value wins. An explicit JSON null fails here
                // instead of being treated as an absent key.
                0 -> examDate = dateAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'examDate' was null at ${reader.path}")
                1 -> examType = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'examType' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ParseCloudQotdExam(
            examDate = examDate ?: throw JsonDataException("Required property 'examDate' missing at ${reader.path}"),
            examType = examType ?: throw JsonDataException("Required property 'examType' missing at ${reader.path}"),
        )
    }

    override fun toJson(writer: JsonWriter, value: ParseCloudQotdExam?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("examDate")
        dateAdapter.toJson(writer, value.examDate)

        writer.name("examType")
        stringAdapter.toJson(writer, value.examType)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ParseCloudQotdExam)"
    }
}
