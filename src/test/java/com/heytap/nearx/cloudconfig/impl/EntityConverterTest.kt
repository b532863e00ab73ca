package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.TestSupport
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntityConverterTest {
    data class Row(
        @FieldIndex(1) val s: String = "",
        @FieldIndex(2) val i: Int = -1,
        @FieldIndex(3) val l: Long = -1,
        @FieldIndex(4) val b: Boolean = false,
        @FieldIndex(5) val d: Double = -1.0,
        @FieldIndex(12) val bad: Int = 7
    )

    private val ctrl = TestSupport.builder().build(TestSupport.context)
    private fun <T> conv(type: Class<*>) = EntityConverterImpl<T>(type, arrayOf(), ctrl)

    @Test
    fun fieldIndexReadsItsColumn() {
        val entity = CoreEntity(data1 = "apple", data2 = "42", data3 = "9000000000", data4 = "TRUE", data5 = "2.5", data12 = "seven")
        assertEquals(Row("apple", 42, 9000000000, true, 2.5, 7), conv<Row>(Row::class.java).convert(entity))
    }

    @Test
    fun primitiveAndStringReturnsReadData1() {
        val entity = CoreEntity(data1 = "12")
        assertEquals("12", conv<String>(String::class.java).convert(entity))
        assertEquals(12, conv<Int>(Int::class.java).convert(entity))
        assertEquals(12L, conv<Long>(Long::class.java).convert(entity))
        assertEquals(12.0, conv<Double>(Double::class.java).convert(entity))
        assertEquals(true, conv<Boolean>(Boolean::class.java).convert(CoreEntity(data1 = "True")))
        assertNull(conv<Int>(Int::class.java).convert(CoreEntity(data1 = "1x")))
    }

    @Test
    fun convertQueryMapsFieldNamesToColumns() {
        val query = mapOf("s" to "apple", "i" to "3", "x" to "u")
        assertEquals(mapOf("data1" to "apple", "data2" to "3"), conv<Row>(Row::class.java).convertQuery(query))
        assertSame(query, conv<String>(String::class.java).convertQuery(query))
    }
}
