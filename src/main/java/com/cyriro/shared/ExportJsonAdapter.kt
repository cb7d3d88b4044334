/*
 * Converts Export objects to and from JSON for Moshi. The constructor fetches delegate adapters
 * from the given Moshi instance for Int, nullable String, a list of strings and a list of Items.
 * fromJson matches each key by its index in a fixed options table, records which keys appeared,
 * and fills absent ones from a default-constructed Export. toJson writes the six keys in a fixed
 * order through the same delegates.
 */
package com.cyriro.shared

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class ExportJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Export>() {
  /**
   * The index order here must match the when branches in fromJson, from 0 for itemCount to 5 for
   * items; reordering one without the other sends values to the wrong property.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("itemCount", "version",
      "majorUpdate", "updateMessage", "columnNames", "items")

  /**
   * Shared by itemCount and majorUpdate.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "itemCount")

  /**
   * Shared by version and updateMessage.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "version")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "columnNames")

  /**
   * Each element is read by Moshi's adapter for Export.Item, so that adapter handles the item keys
   * that contain spaces.
   */
  private val nullableListOfItemAdapter: JsonAdapter<List<Export.Item>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Export.Item::class.java),
      emptySet(), "items")

  public override fun fromJson(reader: JsonReader): Export {
    var itemCount: Int? = null
    var version: String? = null
    // For the nullable properties, a separate flag records that the key was seen, because a null
    // value alone cannot tell an explicit JSON null apart from a missing key.
    var versionSet: Boolean = false
    var majorUpdate: Int? = null
    var updateMessage: String? = null
    var updateMessageSet: Boolean = false
    var columnNames: List<String>? = null
    var columnNamesSet: Boolean = false
    var items: List<Export.Item>? = null
    var itemsSet: Boolean = false

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a key not in the table. If a key
      // appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        // An explicit JSON null throws, with a path such as $.itemCount, while a missing key later
        // falls back to 0.
        0 -> itemCount = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'itemCount' was null at ${reader.path}")
        1 -> {
          version = nullableStringAdapter.fromJson(reader)
          versionSet = true
        }
        2 -> majorUpdate = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'majorUpdate' was null at ${reader.path}")
        3 -> {
          updateMessage = nullableStringAdapter.fromJson(reader)
          updateMessageSet = true
        }
        4 -> {
          columnNames = nullableListOfStringAdapter.fromJson(reader)
          columnNamesSet = true
        }
        5 -> {
          items = nullableListOfItemAdapter.fromJson(reader)
          itemsSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Taking defaults from the no-argument constructor keeps them in line with Export's parameter
    // defaults; for example, {} yields itemCount 0 and items null.
    val defaults = Export()
    return Export(
        itemCount = itemCount ?: defaults.itemCount,
        version = if (versionSet) version else defaults.version,
        majorUpdate = majorUpdate ?: defaults.majorUpdate,
        updateMessage = if (updateMessageSet) updateMessage else defaults.updateMessage,
        columnNames = if (columnNamesSet) columnNames else defaults.columnNames,
        items = if (itemsSet) items else defaults.items
    )
  }

  public override fun toJson(writer: JsonWriter, value: Export?) {
    // Only a non-null Export can be written; a caller that must write null has to wrap this
    // adapter with nullSafe().
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("itemCount")
    intAdapter.toJson(writer, value.itemCount)
    writer.name("version")
    nullableStringAdapter.toJson(writer, value.version)
    writer.name("majorUpdate")
    intAdapter.toJson(writer, value.majorUpdate)
    writer.name("updateMessage")
    nullableStringAdapter.toJson(writer, value.updateMessage)
    writer.name("columnNames")
    nullableListOfStringAdapter.toJson(writer, value.columnNames)
    writer.name("items")
    nullableListOfItemAdapter.toJson(writer, value.items)
    writer.endObject()
  }

  /**
   * Identifies the adapter in debug output as GeneratedJsonAdapter(Export).
   */
  public override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("Export").append(')') }
}
