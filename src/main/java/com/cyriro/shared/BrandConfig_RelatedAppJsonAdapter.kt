/*
 * Converts BrandConfig.RelatedApp to and from a four-key JSON object whose keys match the property
 * names. fromJson matches keys by their index in options, records which ones appeared, and copies
 * only those onto a default RelatedApp(). toJson writes all four keys in the same order, through
 * one shared nullable string adapter.
 */
package com.cyriro.shared

import com.cyriro.shared.BrandConfig.RelatedApp
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class BrandConfig_RelatedAppJsonAdapter(moshi: Moshi) : JsonAdapter<RelatedApp>() {
    /**
     * A key's position in this list is its case number in fromJson, so name is 0 and icon is 3,
     * and reordering the list requires moving the cases too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "packageName", "bundleIdentifier", "icon")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")

    override fun toString(): String = ("GeneratedJsonAdapter(" + "BrandConfig.RelatedApp" + ")")

    /**
     * An unknown key is skipped. An explicit null counts as present and overrides the default, and
     * a repeated key keeps its last value.
     */
    override fun fromJson(reader: JsonReader): RelatedApp {
        var name0: String? = null
        var packageName0: String? = null
        var bundleIdentifier0: String? = null
        var icon0: String? = null
        // Track which keys were present so absent ones keep the defaults of RelatedApp()
        var nameSet = false
        var packageNameSet = false
        var bundleIdentifierSet = false
        var iconSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> {
                    name0 = nullableStringAdapter.fromJson(reader)
                    nameSet = true
                }
                1 -> {
                    packageName0 = nullableStringAdapter.fromJson(reader)
                    packageNameSet = true
                }
                2 -> {
                    bundleIdentifier0 = nullableStringAdapter.fromJson(reader)
                    bundleIdentifierSet = true
                }
                3 -> {
                    icon0 = nullableStringAdapter.fromJson(reader)
                    iconSet = true
                }
                -1 -> {
                    // The name must be skipped explicitly because selectName did not consume it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This needs defaults for all four RelatedApp parameters, and the copy below is
        // positional, so its arguments must follow the constructor order. Example:
        // {"name":"A","extra":1} gives name A, with the other three fields at their defaults.
        var result = RelatedApp()
        result = result.copy(
            if (nameSet) name0 else result.name,
            if (packageNameSet) packageName0 else result.packageName,
            if (bundleIdentifierSet) bundleIdentifier0 else result.bundleIdentifier,
            if (iconSet) icon0 else result.icon
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value: RelatedApp?) {
        // Null is left to a nullSafe() wrapper, as in the BrandConfig adapter.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        this.nullableStringAdapter.toJson(writer, value.name)
        writer.name("packageName")
        this.nullableStringAdapter.toJson(writer, value.packageName)
        writer.name("bundleIdentifier")
        this.nullableStringAdapter.toJson(writer, value.bundleIdentifier)
        writer.name("icon")
        this.nullableStringAdapter.toJson(writer, value.icon)
        writer.endObject()
    }
}
