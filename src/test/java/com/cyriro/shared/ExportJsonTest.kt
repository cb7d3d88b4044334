package com.cyriro.shared

import com.cyriro.shared.json.MoshiProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class ExportJsonTest {
    private val adapter = MoshiProvider.moshi.adapter(Export::class.java)

    @Test
    fun readsTheShippedQuestionBank() {
        val export = adapter.fromJson(File("src/main/res/raw/export").readText())!!
        val items = export.items!!
        assertEquals(export.itemCount, items.size)
        assertEquals("1.0.0", export.version)
        assertEquals("network/topology.png", items.first { it.images?.question != null }.images!!.question)
    }

    @Test
    fun skipsUnknownKeysAndKeepsDefaults() {
        val export = adapter.fromJson("""{"itemCount":1,"extra":{"a":1},"items":[{"Serial":"S1","Is Special":1,"Answer 2":"b","images":{"Passage":"p.png","x":2}}]}""")!!
        val item = export.items!!.single()
        assertEquals("S1", item.serial)
        assertEquals(1, item.isSpecial)
        assertNull(item.isClassic)
        assertEquals("b", item.answer2)
        assertEquals("p.png", item.images!!.passage)
        assertEquals(0, export.majorUpdate)
        assertEquals(export, adapter.fromJson(adapter.toJson(export)))
    }
}
