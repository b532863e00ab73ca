/*
 * Exercises the fluent query started by ctrl.from(code) over a three-row fruits table: exact and
 * like filters, single and list results, default values and observables. The second test checks
 * that a default whose type does not match the requested result is refused with
 * IllegalArgumentException by query, queryList and observableList.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.bean.isSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QueryBuilderTest {
    @Test
    fun queryBuilderReadsDatabaseConfig() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_1_1").writeBytes(TestSupport.dbBytes(listOf("apple", "red"), listOf("cherry", "red"), listOf("lemon", "yellow")))
        val server = TestSupport.server(dir)
        try {
            val ctrl = TestSupport.builder().defaultConfigs(FruitService::class.java).build(TestSupport.context)
            assertTrue(await(ctrl.trace("fruits")) { it.isSuccess })

            // where matches exactly, giving both red rows in insertion order.
            assertEquals(listOf("apple", "cherry"), ctrl.from("fruits").where(mapOf("color" to "red")).queryList(Fruit::class.java)?.map { it?.name })
            // whereLike matches a substring, so "ell" finds the yellow row.
            assertEquals("lemon", ctrl.from("fruits").whereLike(mapOf("color" to "ell")).query(Fruit::class.java)?.name)
            assertNull(ctrl.from("fruits").where(mapOf("name" to "kiwi")).query(Fruit::class.java))
            val kiwi = Fruit("kiwi")
            // With no matching row, query returns the default set here instead of the null seen
            // just above.
            assertEquals(kiwi, ctrl.from("fruits").where(mapOf("name" to "kiwi")).defaultValue(kiwi).query(Fruit::class.java))

            val one = LinkedBlockingQueue<Fruit>()
            // it?.let skips null emissions, so only a found Fruit reaches the queue.
            ctrl.from("fruits").where(mapOf("name" to "cherry")).observable(Fruit::class.java).subscribe({ it?.let(one::add) })
            assertEquals("cherry", one.poll(10, TimeUnit.SECONDS)?.name)
            val all = LinkedBlockingQueue<List<Fruit?>>()
            ctrl.from("fruits").observableList(Fruit::class.java).subscribe({ all.add(it) })
            // No filter means the list observable emits all three rows.
            assertEquals(3, all.poll(10, TimeUnit.SECONDS)?.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun defaultOfWrongTypeIsRefused() {
        val ctrl = TestSupport.builder().build(TestSupport.context)
        // Each lambda pairs a default with a result of another type: a String for a Fruit, a
        // single Fruit for a list, and a list of String for an observable Fruit list. count must
        // show that all three threw IllegalArgumentException.
        val refused = listOf(
            { ctrl.from("fruits").defaultValue("apple").query(Fruit::class.java) },
            { ctrl.from("fruits").defaultValue(Fruit("apple")).queryList(Fruit::class.java) },
            { ctrl.from("fruits").defaultValue(listOf("apple")).observableList(Fruit::class.java) }
        ).count { runCatching(it).exceptionOrNull() is IllegalArgumentException }
        assertEquals(3, refused)
    }
}
