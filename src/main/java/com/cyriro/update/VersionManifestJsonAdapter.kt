/*
 * Reads and writes a VersionManifest as a JSON object with a single key, versions. The array under
 * that key goes to a list adapter that Moshi builds for Version elements. Unknown keys are
 * skipped, and a missing key leaves the list null.
 */
package com.cyriro.update

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

public class VersionManifestJsonAdapter(moshi: Moshi) : JsonAdapter<VersionManifest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("versions")

    /**
     * This adapter is built once from a List<Version> type, so each array element is parsed by
     * whatever adapter Moshi resolves for Version.
     */
    private val nullableListOfVersionAdapter: JsonAdapter<List<Version>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
            Version::class.java), emptySet(), "versions")

    override fun fromJson(reader: JsonReader): VersionManifest {
        var versions: List<Version>? = null
        // If the key is absent, or present with an explicit null, versions stays null.
        var versions_set: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    versions = nullableListOfVersionAdapter.fromJson(reader)
                    versions_set = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If the versions key repeats, the last array read is kept.
        return VersionManifest().let {
            it.copy(versions = if (versions_set) versions else it.versions)
        }
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: VersionManifest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("versions")
        // A manifest whose versions is null still passes that null to the list adapter rather than
        // skipping the key.
        nullableListOfVersionAdapter.toJson(writer, value.versions)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VersionManifest)"
}
