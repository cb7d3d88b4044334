/*
 * Converts UserResponse to and from JSON with Moshi, reading all five fields as nullable strings
 * through one shared adapter. While reading, it tracks for each field whether its key appeared, so
 * a key sent as null overrides the default and an absent key keeps it. Writing always emits all
 * five keys, nulls included.
 */
package com.cyriro.api.facebook

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UserResponse>() {
  /**
   * The index order here must match the when branches in fromJson: selectName returns 0 for
   * "email" through 4 for "last_name", and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("email", "id", "name",
      "first_name", "last_name")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "email")

  override fun fromJson(reader: JsonReader): UserResponse {
    var email: String? = null
    // The Set flags tell an explicit JSON null apart from a missing key, since both leave the
    // value null.
    var emailSet = false
    var id: String? = null
    var idSet = false
    var name: String? = null
    var nameSet = false
    var firstName: String? = null
    var firstNameSet = false
    var lastName: String? = null
    var lastNameSet = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          email = nullableStringAdapter.fromJson(reader)
          emailSet = true
        }
        1 -> {
          id = nullableStringAdapter.fromJson(reader)
          idSet = true
        }
        2 -> {
          name = nullableStringAdapter.fromJson(reader)
          nameSet = true
        }
        3 -> {
          firstName = nullableStringAdapter.fromJson(reader)
          firstNameSet = true
        }
        4 -> {
          lastName = nullableStringAdapter.fromJson(reader)
          lastNameSet = true
        }
        -1 -> {
          // Unknown keys and their values are skipped, so extra fields never make parsing fail.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Properties missing from the JSON keep the defaults of UserResponse
    val result = UserResponse()
    // For example, {"id":"7","email":null} gives id "7" and email null, while name, firstName and
    // lastName keep the UserResponse defaults.
    return result.copy(
        email = if (emailSet) email else result.email,
        id = if (idSet) id else result.id,
        name = if (nameSet) name else result.name,
        firstName = if (firstNameSet) firstName else result.firstName,
        lastName = if (lastNameSet) lastName else result.lastName
    )
  }

  override fun toJson(writer: JsonWriter, value: UserResponse?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    writer.beginObject()
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value.id)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value.name)
    writer.name("first_name")
    nullableStringAdapter.toJson(writer, value.firstName)
    writer.name("last_name")
    nullableStringAdapter.toJson(writer, value.lastName)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(UserResponse)"
}
