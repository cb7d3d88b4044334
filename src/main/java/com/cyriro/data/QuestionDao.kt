/*
 * Reads all questions, bulk inserts or clears the questions table with blocking calls, which Room
 * rejects on the main thread because the builder does not allow it.
 */
package com.cyriro.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QuestionDao {

    @Query("SELECT * FROM questions")
    fun getQuestions(): List<Question>

    /**
     * A row with an existing serial is overwritten rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertQuestions(questions: Collection<Question>)

    @Query("DELETE FROM questions")
    fun deleteAll()
}
