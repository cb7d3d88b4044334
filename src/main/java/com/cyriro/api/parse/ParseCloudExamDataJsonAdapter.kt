/*
 * Reads and writes ParseCloudExamData as a flat JSON object, one key per property. fromJson
 * gathers each known key into a nullable local and builds the data class only after the whole
 * object has been read. An explicit null for a required key fails at once, while a missing
 * required key fails at the end. toJson always writes all seventeen keys in one fixed order. The
 * three value adapters are looked up once, from the Moshi instance given to the constructor.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ParseCloudExamDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ParseCloudExamData>() {
  /**
   * The position of each name here is the index selectName returns in fromJson. Reordering or
   * inserting a name means renumbering the when branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("answer",
      "subCategory", "type", "explanation", "serial", "classic", "isSpecial", "passage",
      "distractor1", "distractor2", "distractor3", "distractor4", "distractor5", "distractor6",
      "knowledgeArea", "reference", "question")
  /**
   * This one adapter reads and writes all nine non-null String properties.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "answer")
  /**
   * Int::class.javaPrimitiveType is the primitive int type. This adapter serves both classic and
   * isSpecial.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "classic")
  /**
   * Typed as String? so a JSON null comes back as null with no check after it. Only the six
   * distractors use it.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "distractor1")

  override fun fromJson(reader: JsonReader): ParseCloudExamData {
    // A local that is still null after the loop means its key never appeared. An explicit null for
    // a required key has already thrown by then.
    var answer: String? = null
    var subCategory: String? = null
    var type: String? = null
    var explanation: String? = null
    var serial: String? = null
    var classic: Int? = null
    var isSpecial: Int? = null
    var passage: String? = null
    var distractor1: String? = null
    var distractor2: String? = null
    var distractor3: String? = null
    var distractor4: String? = null
    var distractor5: String? = null
    var distractor6: String? = null
    var knowledgeArea: String? = null
    var reference: String? = null
    var question: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the index of the matched name in options, or -1 for any name not
      // listed.
      when (reader.selectName(options)) {
        // For example, {"answer": null} throws here with the reader path. Leaving "answer" out
        // entirely throws later, when the object is built. If a key repeats, the later value
        // overwrites the earlier one.
        0 -> answer = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'answer' was null at ${reader.path}")
        1 -> subCategory = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'subCategory' was null at ${reader.path}")
        2 -> type = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'type' was null at ${reader.path}")
        3 -> explanation = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'explanation' was null at ${reader.path}")
        4 -> serial = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'serial' was null at ${reader.path}")
        5 -> classic = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'classic' was null at ${reader.path}")
        6 -> isSpecial = intAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'isSpecial' was null at ${reader.path}")
        7 -> passage = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'passage' was null at ${reader.path}")
        // For a distractor, a JSON null and a missing key both leave the value null.
        8 -> distractor1 = nullableStringAdapter.fromJson(reader)
        9 -> distractor2 = nullableStringAdapter.fromJson(reader)
        10 -> distractor3 = nullableStringAdapter.fromJson(reader)
        11 -> distractor4 = nullableStringAdapter.fromJson(reader)
        12 -> distractor5 = nullableStringAdapter.fromJson(reader)
        13 -> distractor6 = nullableStringAdapter.fromJson(reader)
        14 -> knowledgeArea = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'knowledgeArea' was null at ${reader.path}")
        15 -> reference = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'reference' was null at ${reader.path}")
        16 -> question = stringAdapter.fromJson(reader)
            ?: throw JsonDataException("Non-null value 'question' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue passes over the whole value, so an unknown key holding a nested object or
          // array is ignored too.
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace, so the reader is left just after this object for whoever reads
    // next.
    reader.endObject()
    // Required values are checked in this argument order. When several keys are missing, only the
    // first one here, such as answer before question, is reported.
    return ParseCloudExamData(
        answer = answer ?: throw JsonDataException("Required property 'answer' missing at ${reader.path}"),
        subCategory = subCategory ?: throw JsonDataException("Required property 'subCategory' missing at ${reader.path}"),
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        explanation = explanation ?: throw JsonDataException("Required property 'explanation' missing at ${reader.path}"),
        serial = serial ?: throw JsonDataException("Required property 'serial' missing at ${reader.path}"),
        classic = classic ?: throw JsonDataException("Required property 'classic' missing at ${reader.path}"),
        isSpecial = isSpecial ?: throw JsonDataException("Required property 'isSpecial' missing at ${reader.path}"),
        passage = passage ?: throw JsonDataException("Required property 'passage' missing at ${reader.path}"),
        distractor1 = distractor1,
        distractor2 = distractor2,
        distractor3 = distractor3,
        distractor4 = distractor4,
        distractor5 = distractor5,
        distractor6 = distractor6,
        knowledgeArea = knowledgeArea ?: throw JsonDataException("Required property 'knowledgeArea' missing at ${reader.path}"),
        reference = reference ?: throw JsonDataException("Required property 'reference' missing at ${reader.path}"),
        question = question ?: throw JsonDataException("Required property 'question' missing at ${reader.path}")
    )
  }

  /**
   * A null value is rejected here. Wrapping the adapter with nullSafe() lets a null be written
   * instead.
   */
  override fun toJson(writer: JsonWriter, value: ParseCloudExamData?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("answer")
    stringAdapter.toJson(writer, value.answer)
    writer.name("subCategory")
    stringAdapter.toJson(writer, value.subCategory)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("explanation")
    stringAdapter.toJson(writer, value.explanation)
    writer.name("serial")
    stringAdapter.toJson(writer, value.serial)
    writer.name("classic")
    intAdapter.toJson(writer, value.classic)
    writer.name("isSpecial")
    intAdapter.toJson(writer, value.isSpecial)
    writer.name("passage")
    stringAdapter.toJson(writer, value.passage)
    // A null distractor is written as a JSON null rather than left out. Reading the output back
    // through fromJson gives the same values.
    writer.name("distractor1")
    nullableStringAdapter.toJson(writer, value.distractor1)
    writer.name("distractor2")
    nullableStringAdapter.toJson(writer, value.distractor2)
    writer.name("distractor3")
    nullableStringAdapter.toJson(writer, value.distractor3)
    writer.name("distractor4")
    nullableStringAdapter.toJson(writer, value.distractor4)
    writer.name("distractor5")
    nullableStringAdapter.toJson(writer, value.distractor5)
    writer.name("distractor6")
    nullableStringAdapter.toJson(writer, value.distractor6)
    writer.name("knowledgeArea")
    stringAdapter.toJson(writer, value.knowledgeArea)
    writer.name("reference")
    stringAdapter.toJson(writer, value.reference)
    writer.name("question")
    stringAdapter.toJson(writer, value.question)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(ParseCloudExamData)"
}
