/*
 * Converts Export.Item to and from a JSON object whose 26 keys contain spaces and capitals, such
 * as "Is Special" or "Distractor 3", plus a lower-case "images" object. fromJson gathers each
 * recognised key into a local, skips the rest, and builds the Item once the object closes. toJson
 * writes every key in one fixed order. Three adapters from the same Moshi do the per-value work:
 * one for strings, one for boxed Ints and one for the nested Export.Images.
 */
package com.cyriro.shared

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class Export_ItemJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Export.Item>() {
  /**
   * The position of each name is the index that selectName returns, so the when in fromJson
   * depends on this order: "Is Special" is 3, "Archived" is 24 and "images" is 25. Matching is
   * exact and case-sensitive, so a key "is special" or "Images" gets -1 and is skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("Serial", "Type", "Status", "Is Special", "Classic", "App Name", "Knowledge Area", "Sub Category", "Question", "Answer", "Answer 2", "Answer 3", "Answer 4", "Answer 5", "Answer 6", "Explanation", "Passage", "Reference", "Distractor 1", "Distractor 2", "Distractor 3", "Distractor 4", "Distractor 5", "Distractor 6", "Archived", "images")

  /**
   * Null-safe, so a JSON null under "images" gives a null Images instead of an error.
   */
  private val nullableImagesAdapter: JsonAdapter<Export.Images?> =
      moshi.adapter(Export.Images::class.java, emptySet(), "images")

  /**
   * Int::class.javaObjectType asks for the boxed Integer adapter, which accepts null; it also
   * serves Classic and Archived. A number with a fraction, such as 1.5, fails the read instead of
   * being rounded.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "isSpecial")

  /**
   * One adapter serves all 22 string keys, and "serial" is only the property name Moshi uses when
   * it reports a failed lookup.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "serial")

  public override fun fromJson(reader: JsonReader): Export.Item {
    // Every local starts null and stays null when its key is absent. A key that appears twice
    // keeps its last value, and a JSON null is stored as null, so a partial object still parses.
    var serial: String? = null
    var type: String? = null
    var status: String? = null
    var isSpecial: Int? = null
    var isClassic: Int? = null
    var appName: String? = null
    var knowledgeArea: String? = null
    var subCategory: String? = null
    var question: String? = null
    var answer: String? = null
    var answer2: String? = null
    var answer3: String? = null
    var answer4: String? = null
    var answer5: String? = null
    var answer6: String? = null
    var explanation: String? = null
    var passage: String? = null
    var reference: String? = null
    var distractor1: String? = null
    var distractor2: String? = null
    var distractor3: String? = null
    var distractor4: String? = null
    var distractor5: String? = null
    var distractor6: String? = null
    var archived: Int? = null
    var images: Export.Images? = null

    // Fails before any field is read if the next value is not an object, for example an array of
    // items.
    reader.beginObject()
    while (reader.hasNext()) {
      // On a match, selectName consumes the name. Only -1 leaves the name in the reader, which is
      // why the skip branch calls skipName before skipValue.
      when (reader.selectName(options)) {
        0 -> serial = nullableStringAdapter.fromJson(reader)
        1 -> type = nullableStringAdapter.fromJson(reader)
        2 -> status = nullableStringAdapter.fromJson(reader)
        3 -> isSpecial = nullableIntAdapter.fromJson(reader)
        4 -> isClassic = nullableIntAdapter.fromJson(reader)
        5 -> appName = nullableStringAdapter.fromJson(reader)
        6 -> knowledgeArea = nullableStringAdapter.fromJson(reader)
        7 -> subCategory = nullableStringAdapter.fromJson(reader)
        8 -> question = nullableStringAdapter.fromJson(reader)
        9 -> answer = nullableStringAdapter.fromJson(reader)
        10 -> answer2 = nullableStringAdapter.fromJson(reader)
        11 -> answer3 = nullableStringAdapter.fromJson(reader)
        12 -> answer4 = nullableStringAdapter.fromJson(reader)
        13 -> answer5 = nullableStringAdapter.fromJson(reader)
        14 -> answer6 = nullableStringAdapter.fromJson(reader)
        15 -> explanation = nullableStringAdapter.fromJson(reader)
        16 -> passage = nullableStringAdapter.fromJson(reader)
        17 -> reference = nullableStringAdapter.fromJson(reader)
        18 -> distractor1 = nullableStringAdapter.fromJson(reader)
        19 -> distractor2 = nullableStringAdapter.fromJson(reader)
        20 -> distractor3 = nullableStringAdapter.fromJson(reader)
        21 -> distractor4 = nullableStringAdapter.fromJson(reader)
        22 -> distractor5 = nullableStringAdapter.fromJson(reader)
        23 -> distractor6 = nullableStringAdapter.fromJson(reader)
        24 -> archived = nullableIntAdapter.fromJson(reader)
        25 -> images = nullableImagesAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue drops the whole value, including any nested arrays and objects.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The arguments are passed by name, so reordering Item's constructor parameters needs no
    // change here, and no field is required.
    return Export.Item(
        serial = serial,
        type = type,
        status = status,
        isSpecial = isSpecial,
        isClassic = isClassic,
        appName = appName,
        knowledgeArea = knowledgeArea,
        subCategory = subCategory,
        question = question,
        answer = answer,
        answer2 = answer2,
        answer3 = answer3,
        answer4 = answer4,
        answer5 = answer5,
        answer6 = answer6,
        explanation = explanation,
        passage = passage,
        reference = reference,
        distractor1 = distractor1,
        distractor2 = distractor2,
        distractor3 = distractor3,
        distractor4 = distractor4,
        distractor5 = distractor5,
        distractor6 = distractor6,
        archived = archived,
        images = images
    )
  }

  /**
   * Keys are written in options order, whatever Item's property order is. Each null value reaches
   * the writer as null, and the writer keeps it or drops it along with its name according to
   * serializeNulls.
   */
  public override fun toJson(writer: JsonWriter, value: Export.Item?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("Serial")
    nullableStringAdapter.toJson(writer, value.serial)
    writer.name("Type")
    nullableStringAdapter.toJson(writer, value.type)
    writer.name("Status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("Is Special")
    // The three Int columns are written as JSON numbers, so an isSpecial of 1 gives "Is
    // Special":1.
    nullableIntAdapter.toJson(writer, value.isSpecial)
    writer.name("Classic")
    nullableIntAdapter.toJson(writer, value.isClassic)
    writer.name("App Name")
    nullableStringAdapter.toJson(writer, value.appName)
    writer.name("Knowledge Area")
    nullableStringAdapter.toJson(writer, value.knowledgeArea)
    writer.name("Sub Category")
    nullableStringAdapter.toJson(writer, value.subCategory)
    writer.name("Question")
    nullableStringAdapter.toJson(writer, value.question)
    writer.name("Answer")
    nullableStringAdapter.toJson(writer, value.answer)
    writer.name("Answer 2")
    nullableStringAdapter.toJson(writer, value.answer2)
    writer.name("Answer 3")
    nullableStringAdapter.toJson(writer, value.answer3)
    writer.name("Answer 4")
    nullableStringAdapter.toJson(writer, value.answer4)
    writer.name("Answer 5")
    nullableStringAdapter.toJson(writer, value.answer5)
    writer.name("Answer 6")
    nullableStringAdapter.toJson(writer, value.answer6)
    writer.name("Explanation")
    nullableStringAdapter.toJson(writer, value.explanation)
    writer.name("Passage")
    nullableStringAdapter.toJson(writer, value.passage)
    writer.name("Reference")
    nullableStringAdapter.toJson(writer, value.reference)
    writer.name("Distractor 1")
    nullableStringAdapter.toJson(writer, value.distractor1)
    writer.name("Distractor 2")
    nullableStringAdapter.toJson(writer, value.distractor2)
    writer.name("Distractor 3")
    nullableStringAdapter.toJson(writer, value.distractor3)
    writer.name("Distractor 4")
    nullableStringAdapter.toJson(writer, value.distractor4)
    writer.name("Distractor 5")
    nullableStringAdapter.toJson(writer, value.distractor5)
    writer.name("Distractor 6")
    nullableStringAdapter.toJson(writer, value.distractor6)
    writer.name("Archived")
    nullableIntAdapter.toJson(writer, value.archived)
    writer.name("images")
    nullableImagesAdapter.toJson(writer, value.images)
    writer.endObject()
  }

  /**
   * 33 is the exact length of the result: 21 for "GeneratedJsonAdapter(", 11 for "Export.Item" and
   * 1 for the bracket.
   */
  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("Export.Item").append(')') }
}
