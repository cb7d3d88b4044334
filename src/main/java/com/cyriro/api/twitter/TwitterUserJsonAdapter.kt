/*
 * Converts TwitterUser to and from JSON for Moshi, which finds this class by its name through the
 * @JsonClass annotation on TwitterUser. Reading matches keys against a fixed option table and
 * skips unknown keys. Writing always emits both keys, even when their values are null.
 */
package com.cyriro.api.twitter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TwitterUserJsonAdapter(moshi: Moshi) : JsonAdapter<TwitterUser>() {
    /**
     * The index order must match the when branches in fromJson: 0 is name and 1 is screen_name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "screen_name")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun fromJson(reader: JsonReader): TwitterUser {
        reader.beginObject()
        var name: String? = null
        var screenName: String? = null
        // These flags tell an explicit JSON null apart from an absent key, so only keys actually
        // present override the defaults.
        var name_set = false
        var screenName_set = false
        while(reader.hasNext()) {
            when(reader.selectName(this.options)) {
                0 -> {
                    name = this.nullableStringAdapter.fromJson(reader)
                    name_set = true
                }
                1 -> {
                    screenName = this.nullableStringAdapter.fromJson(reader)
                    screenName_set = true
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = TwitterUser()
        // Starting from the default instance keeps constructor defaults for absent keys. For
        // example, {"screen_name":"a"} gives name null and screenName "a".
        return result.copy(name = if (name_set) name else result.name, screenName = if (screenName_set) screenName else result.screenName)
    }

    override fun toJson(writer: JsonWriter, value: TwitterUser?) {
        // Null is rejected here, so callers must wrap the adapter with nullSafe() to write null
        // values.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value.name)
        writer.name("screen_name")
        this.nullableStringAdapter.toJson(writer, value.screenName)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TwitterUser)"

}
