/*
 * Converts PictureResponse.Data, the inner object of PictureResponse, to and from a JSON object
 * holding one url string. Unknown keys are skipped and a missing url keeps the null default.
 * toJson writes the url key every time but throws for a null Data.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```kotlin
 * val jsonAdapter = PictureResponse_DataJsonAdapter(moshi)
 * ```
 */
class PictureResponse_DataJsonAdapter(moshi: Moshi) :
    JsonAdapter<PictureResponse.Data>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "url")

  override fun fromJson(reader: JsonReader): PictureResponse.Data {
    var url: String? = null
    reader.beginObject()
    var url_set = false
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          url = nullableStringAdapter.fromJson(reader)
          url_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and the value are skipped, so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = PictureResponse.Data()
    return result.copy(url = if (url_set) url else result.url)
  }

  override fun toJson(writer: JsonWriter, value: PictureResponse.Data?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    // Whether a null url appears as "url": null depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value.url)
    writer.endObject()
  }

  override fun toString(): String = buildString(56) {
      append("GeneratedJsonAdapter(").append("PictureResponse.Data").append(')') }
}
