package com.cyriro.api.facebook

import f.f.a.JsonAdapter
import f.f.a.JsonReader
import f.f.a.JsonWriter
import f.f.a.Moshi

/**
 * ```kotlin
 * val jsonAdapter = PictureResponseJsonAdapter(moshi)
 * ```
 */
class PictureResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PictureResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val nullableDataAdapter: JsonAdapter<PictureResponse.Data?> = moshi.adapter(PictureResponse.Data::class.java,
      emptySet(), "data")

  override fun fromJson(reader: JsonReader): PictureResponse {
    var data: PictureResponse.Data? = null
    reader.f()
    var data_set = false
    while (reader.l()) {
      when (reader.a(options)) {
        0 -> {
          data = nullableDataAdapter.fromJson(reader)
          data_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.y()
          reader.A()
        }
      }
    }
    reader.j()
    val result = PictureResponse()
    return result.copy(data = if (data_set) data else result.data)
  }

  override fun toJson(writer: JsonWriter, value: PictureResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.f()
    writer.c("data")
    nullableDataAdapter.toJson(writer, value.data)
    writer.k()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("PictureResponse").append(')') }
}
