/*
 * Reads and writes a Version as a JSON object with the keys name, version, message and
 * description, handing each value to Moshi's nullable String adapter. fromJson walks the object
 * key by key and records which keys appeared. It then builds the result on top of a default
 * Version. toJson always writes all four keys, including those whose value is null.
 */
package com.cyriro.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

public class VersionJsonAdapter(moshi: Moshi) : JsonAdapter<Version>() {
    /**
     * selectName returns each key's index in this list, so the order here must match the when
     * branches 0 to 3 in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name",
            "version",
            "message",
            "description")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "name")

    override fun fromJson(reader: JsonReader): Version {
        var name: String? = null
        var version: String? = null
        var message: String? = null
        var description: String? = null
        // Each _set flag tells a key that was present with a null value apart from a key that was
        // absent. Both cases give null today, because the constructor defaults are null, but the
        // copy keeps the difference.
        var name_set: Boolean = false
        var version_set: Boolean = false
        var message_set: Boolean = false
        var description_set: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    name = nullableStringAdapter.fromJson(reader)
                    name_set = true
                }
                1 -> {
                    version = nullableStringAdapter.fromJson(reader)
                    version_set = true
                }
                2 -> {
                    message = nullableStringAdapter.fromJson(reader)
                    message_set = true
                }
                3 -> {
                    description = nullableStringAdapter.fromJson(reader)
                    description_set = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Starting from Version() means any key that was not seen keeps its constructor default.
        // If a key repeats, the last value read wins.
        return Version().let {
            it.copy(name = if (name_set) name else it.name,
                    version = if (version_set) version else it.version,
                    message = if (message_set) message else it.message,
                    description = if (description_set) description else it.description)
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Version?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in a fixed order regardless of the order they were read in.
        writer.beginObject()
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("version")
        nullableStringAdapter.toJson(writer, value.version)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value.message)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(Version)"
}
