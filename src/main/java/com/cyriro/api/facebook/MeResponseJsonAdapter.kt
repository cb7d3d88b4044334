/*
 * Converts MeResponse to and from a JSON object with name and id keys, using one nullable String
 * adapter for both. fromJson walks the keys, records which ones appeared and skips unknown ones,
 * then copies the found values onto a default instance. toJson writes both keys and rejects a null
 * object.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```kotlin
 * val jsonAdapter = MeResponseJsonAdapter(moshi)
 * ```
 */
class MeResponseJsonAdapter(moshi: Moshi) : JsonAdapter<MeResponse>() {
  /**
   * Index order matters: 0 is name and 1 is id, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "id")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "name")

  override fun fromJson(reader: JsonReader): MeResponse {
    var name: String? = null
    var id: String? = null
    reader.beginObject()
    // These flags tell an absent key from an explicit null, so only absent keys keep the
    // constructor default.
    var name_set = false
    var id_set = false
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = nullableStringAdapter.fromJson(reader)
          name_set = true
        }
        1 -> {
          id = nullableStringAdapter.fromJson(reader)
          id_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value too keeps the reader positioned at the next key. A repeated key
          // overwrites the earlier value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = MeResponse()
    return result.copy(name = if (name_set) name else result.name, id = if (id_set) id else
        result.id)
  }

  override fun toJson(writer: JsonWriter, value: MeResponse?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("MeResponse").append(')') }
}
