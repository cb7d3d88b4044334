/*
 * Describes the JSON shape of an export: top-level metadata (an item count, a version string, a
 * major-update number, an update message and the column names) plus a list of question items, each
 * of which may carry a nested Images record. Every property has a default, so a missing key
 * becomes 0 for the two top-level Ints and null for everything else. The @Json names map keys
 * containing spaces and capitals, such as "Answer 2" or "Sub Category", onto Kotlin properties.
 * Item and Images exist only as parts of Export.
 */
package com.cyriro.shared

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true makes Moshi use a dedicated adapter class (ExportJsonAdapter) for Export
 * instead of reflection.
 */
@JsonClass(generateAdapter = true)
data class Export(
    @Json(name = "itemCount") val itemCount: Int = 0,
    @Json(name = "version") val version: String? = null,
    @Json(name = "majorUpdate") val majorUpdate: Int = 0,
    @Json(name = "updateMessage") val updateMessage: String? = null,
    @Json(name = "columnNames") val columnNames: List<String>? = null,
    @Json(name = "items") val items: List<Item>? = null
) {
    /**
     * One row of the export, with keys matching column headings such as "Is Special" and
     * "Distractor 1". Unlike the top-level Ints, the flags isSpecial, isClassic and archived are
     * nullable, so an absent key stays null rather than becoming 0.
     */
    @JsonClass(generateAdapter = true)
    data class Item(
        @Json(name = "Serial") val serial: String? = null,
        @Json(name = "Type") val type: String? = null,
        @Json(name = "Status") val status: String? = null,
        @Json(name = "Is Special") val isSpecial: Int? = null,
        @Json(name = "Classic") val isClassic: Int? = null,
        @Json(name = "App Name") val appName: String? = null,
        @Json(name = "Knowledge Area") val knowledgeArea: String? = null,
        @Json(name = "Sub Category") val subCategory: String? = null,
        @Json(name = "Question") val question: String? = null,
        @Json(name = "Answer") val answer: String? = null,
        @Json(name = "Answer 2") val answer2: String? = null,
        @Json(name = "Answer 3") val answer3: String? = null,
        @Json(name = "Answer 4") val answer4: String? = null,
        @Json(name = "Answer 5") val answer5: String? = null,
        @Json(name = "Answer 6") val answer6: String? = null,
        @Json(name = "Explanation") val explanation: String? = null,
        @Json(name = "Passage") val passage: String? = null,
        @Json(name = "Reference") val reference: String? = null,
        @Json(name = "Distractor 1") val distractor1: String? = null,
        @Json(name = "Distractor 2") val distractor2: String? = null,
        @Json(name = "Distractor 3") val distractor3: String? = null,
        @Json(name = "Distractor 4") val distractor4: String? = null,
        @Json(name = "Distractor 5") val distractor5: String? = null,
        @Json(name = "Distractor 6") val distractor6: String? = null,
        @Json(name = "Archived") val archived: Int? = null,
        @Json(name = "images") val images: Images? = null
    )

    /**
     * Per-item strings whose keys reuse the Item names Question, Explanation and Passage; any key
     * left out stays null.
     */
    @JsonClass(generateAdapter = true)
    data class Images(
        @Json(name = "Question") val question: String? = null,
        @Json(name = "Explanation") val explanation: String? = null,
        @Json(name = "Passage") val passage: String? = null
    )
}
