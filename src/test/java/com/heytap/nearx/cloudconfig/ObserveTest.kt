/*
 * Checks that Observable-returning interface methods emit once the config loads, and emit again
 * after a newer version is published. The server first holds version 1 with one row. Subscriptions
 * push each emission into blocking queues. Then a version 2 file with two rows is added and a
 * forced check is run.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.observable.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@Config("fruits")
interface FruitObserver {
    fun all(): Observable<List<Fruit>>

    fun first(): Observable<Fruit>
}

@RunWith(RobolectricTestRunner::class)
class ObserveTest {
    @Test
    fun observableEmitsWhenLoadedAndAgainAfterUpdate() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_1_1").writeBytes(TestSupport.dbBytes(listOf("apple")))
        val server = TestSupport.server(dir)
        try {
            val ctrl = TestSupport.builder().defaultConfigs(FruitObserver::class.java).build(TestSupport.context)
            val service = ctrl.create(FruitObserver::class.java)
            val lists = LinkedBlockingQueue<List<Fruit>>()
            val firsts = LinkedBlockingQueue<Fruit>()
            // Only the success callback is given; each emission goes into a queue so the test
            // thread can wait on it with a timeout.
            service.all().subscribe({ lists.add(it) })
            service.first().subscribe({ firsts.add(it) })
            assertEquals(listOf("apple"), lists.poll(10, TimeUnit.SECONDS)?.map { it.name })
            assertEquals("apple", firsts.poll(10, TimeUnit.SECONDS)?.name)

            File(dir, "fruits_2_1").writeBytes(TestSupport.dbBytes(listOf("apple"), listOf("pear")))
            ctrl.checkUpdate(true)
            var names: List<String>? = null
            // The list observable may emit the old list again before the new one, so queued lists
            // are drained until the two-name list arrives. A 10-second poll that times out yields
            // null, and the elvis break ends the loop, leaving the assert below to fail.
            while (names != listOf("apple", "pear")) names = lists.poll(10, TimeUnit.SECONDS)?.map { it.name } ?: break
            assertEquals(listOf("apple", "pear"), names)
        } finally {
            server.stop()
        }
    }
}
