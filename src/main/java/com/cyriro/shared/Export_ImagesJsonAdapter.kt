/*
 * Reads and writes Export.Images as a JSON object with the keys Question, Explanation and Passage,
 * each holding a string or null. fromJson fills whichever keys appear, skips unknown ones, and
 * builds the Images even when some keys are missing. toJson names all three keys in the same fixed
 * order.
 */
package com.cyriro.shared

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class Export_ImagesJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Export.Images>() {
  /**
   * The indexes 0, 1 and 2 in fromJson follow this order, so any reordering here must be matched
   * there.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Question", "Explanation", "Passage")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "question")

  public override fun fromJson(reader: JsonReader): Export.Images {
    var question: String? = null
    var explanation: String? = null
    var passage: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> question = nullableStringAdapter.fromJson(reader)
        1 -> explanation = nullableStringAdapter.fromJson(reader)
        2 -> passage = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Export.Images(
        question = question,
        explanation = explanation,
        passage = passage
    )
  }

  public override fun toJson(writer: JsonWriter, value: Export.Images?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Question")
    nullableStringAdapter.toJson(writer, value.question)
    writer.name("Explanation")
    nullableStringAdapter.toJson(writer, value.explanation)
    writer.name("Passage")
    nullableStringAdapter.toJson(writer, value.passage)
    writer.endObject()
  }

  /**
   * 35 is the exact length of the result: 21 for "GeneratedJsonAdapter(", 13 for "Export.Images"
   * and 1 for the bracket.
   */
  public override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("Export.Images").append(')') }
}
