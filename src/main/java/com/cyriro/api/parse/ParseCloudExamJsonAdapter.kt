/*
 * Converts ParseCloudExam to and from a JSON object with five required keys: a Date, an Int mode,
 * a Long period, a String type and a Boolean retake flag. fromJson reads the keys in any order
 * into nullable locals and builds the object only after the closing brace. A null value throws at
 * once, and a missing key throws at the end. toJson writes the five keys in a fixed order. How the
 * date looks in JSON is decided entirely by the Date adapter that the supplied Moshi returns.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class ParseCloudExamJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ParseCloudExam>() {
  /**
   * Each name's index here must match its branch number in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("examDate",
      "examMode", "examPeriodSecs", "examType", "isRetake")
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter<Date>(Date::class.java,
      emptySet(), "examDate")
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "examMode")
  /**
   * A Long holds period values beyond the Int range.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
      emptySet(), "examPeriodSecs")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "examType")
  /**
   * A primitive boolean adapter reads only JSON true or false. A number such as 1 is not taken as
   * true, unlike the integer flags in ParseCloudExamData.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType,
      emptySet(), "isRetake")

  /**
   * Every key is required, so an object with fewer than five known keys throws JsonDataException.
   */
  override fun fromJson(reader: JsonReader): ParseCloudExam {
    var examDate: Date? = null
    var examMode: Int? = null
    var examPeriodSecs: Long? = null
    var examType: String? = null
    var isRetake: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for any of the five keys throws here, naming the key and the reader path.
        0 -> examDate = dateAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'examDate' was null at ${reader.path}")
        1 -> examMode = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'examMode' was null at ${reader.path}")
        2 -> examPeriodSecs = longAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'examPeriodSecs' was null at ${reader.path}")
        3 -> examType = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'examType' was null at ${reader.path}")
        4 -> isRetake = booleanAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'isRetake' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unknown keys are skipped, along with their whole value, so extra fields in the JSON do
          // not cause a failure.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are checked in this order, so only the first missing one is reported.
    return ParseCloudExam(
        examDate = examDate ?: throw JsonDataException("Required property 'examDate' missing at ${reader.path}"),
        examMode = examMode ?: throw JsonDataException("Required property 'examMode' missing at ${reader.path}"),
        examPeriodSecs = examPeriodSecs ?: throw JsonDataException("Required property 'examPeriodSecs' missing at ${reader.path}"),
        examType = examType ?: throw JsonDataException("Required property 'examType' missing at ${reader.path}"),
        isRetake = isRetake ?: throw JsonDataException("Required property 'isRetake' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: ParseCloudExam?) {
    // A null value is refused here. Wrapping the adapter with nullSafe() is what allows writing a
    // null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All five keys are always written, so output from this method can be read back by fromJson.
    writer.beginObject()
    writer.name("examDate")
    dateAdapter.toJson(writer, value.examDate)
    writer.name("examMode")
    intAdapter.toJson(writer, value.examMode)
    writer.name("examPeriodSecs")
    longAdapter.toJson(writer, value.examPeriodSecs)
    writer.name("examType")
    stringAdapter.toJson(writer, value.examType)
    writer.name("isRetake")
    booleanAdapter.toJson(writer, value.isRetake)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ParseCloudExam)"
}
