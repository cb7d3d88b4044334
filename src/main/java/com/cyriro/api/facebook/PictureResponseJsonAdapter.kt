/*
 * Converts PictureResponse to and from a JSON object with a single data key, handing the nested
 * object to the Data adapter obtained from Moshi. fromJson ignores other keys and falls back to
 * the default when data is absent. toJson always writes the data key and rejects a null object.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```kotlin
 * val jsonAdapter = PictureResponseJsonAdapter(moshi)
 * ```
 */
class PictureResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PictureResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  /**
   * Delegates the nested object to whatever adapter Moshi supplies for Data.
   */
  private val nullableDataAdapter: JsonAdapter<PictureResponse.Data?> = moshi.adapter(PictureResponse.Data::class.java,
      emptySet(), "data")

  override fun fromJson(reader: JsonReader): PictureResponse {
    var data: PictureResponse.Data? = null
    reader.beginObject()
    var data_set = false
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          data = nullableDataAdapter.fromJson(reader)
          data_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = PictureResponse()
    // An explicit JSON null for data also yields null, the same as the default.
    return result.copy(data = if (data_set) data else result.data)
  }

  override fun toJson(writer: JsonWriter, value: PictureResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    nullableDataAdapter.toJson(writer, value.data)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("PictureResponse").append(')') }
}
