/*
 * Converts ParseCloudQuestion to and from a JSON object of three boolean flags and two strings.
 * fromJson reads keys in any order into nullable locals and skips unknown ones. It builds the
 * object only after endObject, so a missing key fails with the reader's path at that point. toJson
 * always emits all five keys in declaration order, whatever order they were read in.
 */
package com.cyriro.api.parse

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ParseCloudQuestionJsonAdapter(moshi: Moshi) : JsonAdapter<ParseCloudQuestion>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("isClassic", "isFlagged", "isSpecial", "knowledgeArea", "questionSerial")

    /**
     * One adapter for the primitive boolean type serves all three flags, and stringAdapter serves
     * both strings. The field name given to each is just the first field that uses it.
     */
    private val booleanAdapter = moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType!!, emptySet(), "isClassic")
    private val stringAdapter = moshi.adapter<String>(String::class.java, emptySet(), "knowledgeArea")
    
    override fun fromJson(reader: JsonReader): ParseCloudQuestion {
        // Nullable locals tell an absent key apart from false. For
        // {"isClassic":false,"isFlagged":true,"isSpecial":false,"knowledgeArea":"x"}, isClassic
        // ends as false, but questionSerial stays null and the constructor step throws.
        var isClassic: Boolean? = null
        var isFlagged: Boolean? = null
        var isSpecial: Boolean? = null
        var knowledgeArea: String? = null
        var questionSerial: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> isClassic = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isClassic' was null at ${reader.path}")
                1 -> isFlagged = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isFlagged' was null at ${reader.path}")
                2 -> isSpecial = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'isSpecial' was null at ${reader.path}")
                3 -> knowledgeArea = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'knowledgeArea' was null at ${reader.path}")
                4 -> questionSerial = stringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'questionSerial' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping only the name would leave its value, which may be a nested object
                    // or array, as the next token, and the next selectName would then fail.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return ParseCloudQuestion(
            isClassic = isClassic ?: throw JsonDataException("Required property 'isClassic' missing at ${reader.path}"),
            isFlagged = isFlagged ?: throw JsonDataException("Required property 'isFlagged' missing at ${reader.path}"),
            isSpecial = isSpecial ?: throw JsonDataException("Required property 'isSpecial' missing at ${reader.path}"),
            knowledgeArea = knowledgeArea ?: throw JsonDataException("Required property 'knowledgeArea' missing at ${reader.path}"),
            questionSerial = questionSerial ?: throw JsonDataException("Required property 'questionSerial' missing at ${reader.path}"),
        )
    }

    /**
     * A null value throws instead of writing JSON null; to write null, callers must wrap this
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: ParseCloudQuestion?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("isClassic")
        booleanAdapter.toJson(writer, value.isClassic)

        writer.name("isFlagged")
        booleanAdapter.toJson(writer, value.isFlagged)

        writer.name("isSpecial")
        booleanAdapter.toJson(writer, value.isSpecial)

        writer.name("knowledgeArea")
        stringAdapter.toJson(writer, value.knowledgeArea)

        writer.name("questionSerial")
        stringAdapter.toJson(writer, value.questionSerial)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ParseCloudQuestion)"
    }
}
