/*
 * Reads and writes ParseCloudAnswer as JSON with Moshi, handing each field to an adapter fetched
 * once from the Moshi instance, including the one for the nested ParseCloudQuestion. Unlike the
 * user adapter, every field is required. An explicit null fails at once, and a key that is still
 * missing when the object ends fails when the result is built. Unknown keys are skipped.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class ParseCloudAnswerJsonAdapter(moshi: Moshi) : JsonAdapter<ParseCloudAnswer>() {
  /**
   * Positions 0 to 4 here are the branch numbers in fromJson; note that the JSON key is spelled
   * isQotDAnswer while the property is isQotdAnswer.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("answeredAt", "isCorrectAnswer",
      "isQotDAnswer", "selectedAnswerText", "question")

  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "answeredAt")

  /**
   * One Boolean adapter serves both isCorrectAnswer and isQotdAnswer.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "isCorrectAnswer")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "selectedAnswerText")

  private val parseCloudQuestionAdapter: JsonAdapter<ParseCloudQuestion> = moshi.adapter(
      ParseCloudQuestion::class.java, emptySet(), "question")

  override fun fromJson(reader: JsonReader): ParseCloudAnswer {
    // Every local starts null, and an explicit null throws inside the loop, so a null here after
    // the loop means the key never appeared.
    var answeredAt: Date? = null
    var isCorrectAnswer: Boolean? = null
    var isQotdAnswer: Boolean? = null
    var selectedAnswerText: String? = null
    var question: ParseCloudQuestion? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A null value throws a JsonDataException that names the field and the reader path, so a
        // partly read object is never returned.
        0 -> answeredAt = dateAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'answeredAt' was null at ${reader.path}")
        1 -> isCorrectAnswer = booleanAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'isCorrectAnswer' was null at ${reader.path}")
        2 -> isQotdAnswer = booleanAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'isQotdAnswer' was null at ${reader.path}")
        3 -> selectedAnswerText = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'selectedAnswerText' was null at ${reader.path}")
        4 -> question = parseCloudQuestionAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'question' was null at ${reader.path}")
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each missing key throws here, checked in argument order, so if both answeredAt and question
    // are absent the error names answeredAt.
    return ParseCloudAnswer(
        answeredAt = answeredAt ?: throw JsonDataException("Required property 'answeredAt' missing at ${reader.path}"),
        isCorrectAnswer = isCorrectAnswer ?: throw JsonDataException("Required property 'isCorrectAnswer' missing at ${reader.path}"),
        isQotdAnswer = isQotdAnswer ?: throw JsonDataException("Required property 'isQotdAnswer' missing at ${reader.path}"),
        selectedAnswerText = selectedAnswerText ?: throw JsonDataException("Required property 'selectedAnswerText' missing at ${reader.path}"),
        question = question ?: throw JsonDataException("Required property 'question' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ParseCloudAnswer?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    // Every field is written, in the same order as the options list.
    writer.beginObject()
    writer.name("answeredAt")
    dateAdapter.toJson(writer, value.answeredAt)
    writer.name("isCorrectAnswer")
    booleanAdapter.toJson(writer, value.isCorrectAnswer)
    writer.name("isQotDAnswer")
    booleanAdapter.toJson(writer, value.isQotdAnswer)
    writer.name("selectedAnswerText")
    stringAdapter.toJson(writer, value.selectedAnswerText)
    writer.name("question")
    parseCloudQuestionAdapter.toJson(writer, value.question)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ParseCloudAnswer)"
}
