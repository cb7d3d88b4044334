/*
 * Converts RecordQuizAnswersRequest to and from a JSON object holding an exam object and an
 * answers array. fromJson reads both keys in any order, skips unknown names, and builds the
 * request after endObject. A key that is missing or null throws JsonDataException with the
 * reader's path. toJson writes exam and then the whole answers array through the same adapters
 * used for reading.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class RecordQuizAnswersRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RecordQuizAnswersRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("exam", "answers")

    private val parseCloudExamAdapter = moshi.adapter<ParseCloudExam>(ParseCloudExam::class.java, emptySet(), "exam")
    /**
     * The list type is built with Types.newParameterizedType because the element type of a Kotlin
     * List is erased at runtime. Moshi then returns a collection adapter that reads each array
     * element with the ParseCloudAnswer adapter.
     */
    private val listOfParseCloudAnswerAdapter = moshi.adapter<List<ParseCloudAnswer>>(
        Types.newParameterizedType(
            List::class.java,
            ParseCloudAnswer::class.java,
        ),
        emptySet(), "answers")
    
    override fun fromJson(reader: JsonReader): RecordQuizAnswersRequest {
        var exam: ParseCloudExam? = null
        var answers: List<ParseCloudAnswer>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> exam = parseCloudExamAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'exam' was null at ${reader.path}")
                // An empty array [] is accepted and gives an empty list; only JSON null or a
                // missing answers key fails.
                1 -> answers = listOfParseCloudAnswerAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'answers' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RecordQuizAnswersRequest(
            exam = exam ?: throw JsonDataException("Required property 'exam' missing at ${reader.path}"),
            answers = answers ?: throw JsonDataException("Required property 'answers' missing at ${reader.path}"),
        )
    }

    override fun toJson(writer: JsonWriter, value: RecordQuizAnswersRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("exam")
        parseCloudExamAdapter.toJson(writer, value.exam)

        writer.name("answers")
        listOfParseCloudAnswerAdapter.toJson(writer, value.answers)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RecordQuizAnswersRequest)"
    }
}
