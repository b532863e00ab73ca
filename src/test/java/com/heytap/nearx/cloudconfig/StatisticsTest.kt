/*
 * Covers the reporting hooks. The first test sets a statistic handler, an exception handler and a
 * hardcoded source whose sourceBytes throws. It expects the exception message at the exception
 * handler and a download event for fruits version 1 at the statistic handler. The second test
 * takes the default uncaught-exception handler after build. It checks that only a crash whose
 * stack names CloudConfigCtrl is logged under TrackExceptionCollector.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    @Test
    fun handlersGetDownloadEventsAndUnexpectedExceptions() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_1_1").writeBytes(TestSupport.dbBytes(listOf("apple")))
        val server = TestSupport.server(dir)
        val events = LinkedBlockingQueue<Map<String, String>>()
        val errors = LinkedBlockingQueue<String>()
        try {
            TestSupport.builder().defaultConfigs(FruitService::class.java)
                .statisticHandler(object : StatisticHandler {
                    override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                        // Category and event ids are added to the map under the key event, so a
                        // single assertion checks them together with the fields.
                        events.add(map + ("event" to "$categoryId/$eventId"))
                    }
                }, 100)
                .exceptionHandler(object : ExceptionHandler {
                    override fun onUnexpectedException(msg: String, throwable: Throwable) { errors.add(msg) }
                })
                .hardcodeConfigs(object : IHardcodeSources {
                    // The thrown message is what the exception handler is expected to receive.
                    override fun sourceBytes(): ByteArray = throw IllegalStateException("broken package")
                })
                .build(TestSupport.context)
            assertEquals("broken package", errors.poll(10, TimeUnit.SECONDS))
            val event = events.poll(10, TimeUnit.SECONDS)!!
            // Map values are strings, so success is checked as "true" and the version as "1".
            assertEquals(listOf("10010/10011", "fruits", "1", "true"), listOf(event["event"], event["config_id"], event["config_version"], event["is_success"]))
        } finally {
            server.stop()
        }
    }

    @Test
    fun crashCollectorReportsOnlyCloudConfigCrashes() {
        TestSupport.builder().build(TestSupport.context)
        // Expects build to have installed a default handler; !! fails the test if none is set.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        val outside = RuntimeException("elsewhere").apply { stackTrace = arrayOf(StackTraceElement("app.Main", "run", "Main.kt", 1)) }
        val inside = RuntimeException("in library").apply { stackTrace = arrayOf(StackTraceElement(CloudConfigCtrl::class.java.name, "init", "CloudConfigCtrl.kt", 1)) }
        // runCatching absorbs anything the handler rethrows, so both exceptions are offered to it.
        listOf(outside, inside).forEach { runCatching { handler.uncaughtException(Thread.currentThread(), it) } }
        val reported = ShadowLog.getLogsForTag("TrackExceptionCollector").map { it.throwable }
        // Only inside, whose single frame is in CloudConfigCtrl, may be reported; outside's only
        // frame is app.Main.
        assertEquals(listOf(inside), reported)
    }
}
