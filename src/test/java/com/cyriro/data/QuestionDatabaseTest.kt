package com.cyriro.data

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    private fun question(serial: String, text: String) = Question(serial, "Multiple Choice", true, false, "Recon", null,
        text, "a", listOf("a", "b"), null, null, null, listOf("c", "d"), "net/q.png", null, null)

    @Test
    fun insertReplacesBySerialAndReadsBackTheLists() {
        val dao = db.questionDao()
        dao.insertQuestions(listOf(question("1", "old"), question("2", "two")))
        dao.insertQuestions(listOf(question("1", "new")))

        val bySerial = dao.getQuestions().associateBy { it.serial }
        assertEquals(2, bySerial.size)
        assertEquals(question("1", "new"), bySerial["1"])
        assertEquals(listOf("c", "d"), bySerial["2"]!!.distractors)

        dao.deleteAll()
        assertEquals(0, dao.getQuestions().size)
    }
}
