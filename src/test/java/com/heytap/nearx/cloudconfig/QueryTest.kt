/*
 * Defines the Fruit row mapping and the FruitService interface. It then checks, on a loaded
 * three-row fruits config, that each annotated method returns the rows its query should match.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import com.heytap.nearx.cloudconfig.bean.isSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * FieldIndex n binds a property to column data n, so name, color and weight read data1 to data3.
 * weight comes back as Int from the text column, as 120 in the byName check.
 */
data class Fruit(@FieldIndex(1) val name: String = "", @FieldIndex(2) val color: String = "", @FieldIndex(3) val weight: Int = 0)

@Config("fruits")
interface FruitService {
    fun all(): List<Fruit>

    /**
     * QueryName gives the column to match; here it is the property name, not a data column.
     */
    fun byName(@QueryName("name") name: String): Fruit?

    fun where(@QueryMap query: Map<String, String>): List<Fruit>

    fun like(@QueryLike query: Map<String, String>): List<Fruit>

    @Key("fruits", nonull = true)
    fun firstName(@QueryName("data1") name: String, @Default default: String): String
}

@RunWith(RobolectricTestRunner::class)
class QueryTest {
    @Test
    fun queriesDatabaseConfigThroughInterface() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_2_1").writeBytes(TestSupport.dbBytes(listOf("apple", "red", "150"), listOf("banana", "yellow", "120"), listOf("cherry", "red", "8")))
        val server = TestSupport.server(dir)
        try {
            val ctrl = TestSupport.builder().defaultConfigs(FruitService::class.java).build(TestSupport.context)
            assertTrue(await(ctrl.trace("fruits")) { it.isSuccess })
            val service = ctrl.create(FruitService::class.java)
            assertEquals(3, service.all().size)
            assertEquals(Fruit("banana", "yellow", 120), service.byName("banana"))
            // QueryMap is an exact match, so only the red rows are returned, in insertion order.
            assertEquals(listOf("apple", "cherry"), service.where(mapOf("color" to "red")).map { it.name })
            assertEquals(listOf("banana"), service.like(mapOf("color" to "ell")).map { it.name })
            assertEquals("apple", service.firstName("apple", "none"))
            assertEquals("none", service.firstName("kiwi", "none"))
        } finally {
            server.stop()
        }
    }
}
