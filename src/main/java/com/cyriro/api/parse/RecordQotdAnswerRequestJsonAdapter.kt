/*
 * Converts RecordQotdAnswerRequest to and from a JSON object with the keys exam and answer. Each
 * nested object goes to the adapter Moshi supplies for its type. fromJson collects both values,
 * skips any other key, and builds the request only once the object is closed. A nested null value
 * or a missing key raises JsonDataException. toJson writes exam first and then answer.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RecordQotdAnswerRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RecordQotdAnswerRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("exam", "answer")

    /**
     * Both nested adapters are looked up once, when this adapter is created, and not on every
     * call. Any error inside a nested object comes from them, with the reader's path.
     */
    private val parseCloudQotdExamAdapter = moshi.adapter<ParseCloudQotdExam>(ParseCloudQotdExam::class.java, emptySet(), "exam")
    private val parseCloudAnswerAdapter = moshi.adapter<ParseCloudAnswer>(ParseCloudAnswer::class.java, emptySet(), "answer")
    
    override fun fromJson(reader: JsonReader): RecordQotdAnswerRequest {
        var exam: ParseCloudQotdExam? = null
        var answer: ParseCloudAnswer? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> exam = parseCloudQotdExamAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'exam' was null at ${reader.path}")
                1 -> answer = parseCloudAnswerAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'answer' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RecordQotdAnswerRequest(
            exam = exam ?: throw JsonDataException("Required property 'exam' missing at ${reader.path}"),
            answer = answer ?: throw JsonDataException("Required property 'answer' missing at ${reader.path}"),
        )
    }

    /**
     * The nested adapters write their objects inline, so the output is a single JSON object with
     * exam before answer.
     */
    override fun toJson(writer: JsonWriter, value: RecordQotdAnswerRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("exam")
        parseCloudQotdExamAdapter.toJson(writer, value.exam)

        writer.name("answer")
        parseCloudAnswerAdapter.toJson(writer, value.answer)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(RecordQotdAnswerRequest)"
    }
}
