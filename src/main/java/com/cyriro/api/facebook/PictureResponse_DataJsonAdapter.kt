package com.cyriro.api.facebook

import f.f.a.JsonAdapter
import f.f.a.JsonReader
import f.f.a.JsonWriter
import f.f.a.Moshi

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
    reader.f()
    var url_set = false
    while (reader.l()) {
      when (reader.a(options)) {
        0 -> {
          url = nullableStringAdapter.fromJson(reader)
          url_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.y()
          reader.A()
        }
      }
    }
    reader.j()
    val result = PictureResponse.Data()
    return result.copy(url = if (url_set) url else result.url)
  }

  override fun toJson(writer: JsonWriter, value: PictureResponse.Data?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.f()
    writer.c("url")
    nullableStringAdapter.toJson(writer, value.url)
    writer.k()
  }

  override fun toString(): String = buildString(56) {
      append("GeneratedJsonAdapter(").append("PictureResponse.Data").append(')') }
}
