/*
 * Defines the Room row for a question, keyed by serial, with list fields stored as JSON text
 * through StringListConverter.
 */
package com.cyriro.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "questions")
data class Question(
    @PrimaryKey
    val serial: String,
    val type: String,
    @ColumnInfo(name = "free")
    val isFree: Boolean,

    @ColumnInfo(name = "classic", defaultValue = "0")
    val isClassic: Boolean,
    val knowledgeArea: String,
    val subCategory: String?,
    val question: String,
    val answer: String,
    val answers: List<String>,
    val explanation: String?,
    val passage: String?,
    val reference: String?,
    val distractors: List<String>,
    val questionImage: String?,
    val explanationImage: String?,
    val passageImage: String?,
)
