/*
 * Tests that update checks against a local config server load newer versions, and that time
 * windows throttle them. Each test calls start(), which serves version 1, builds a controller on a
 * one-thread executor with a request-recording HTTP client, and then serves version 2. pass()
 * moves the clock across a window and idle() drains the executor, so the assertions see finished
 * work. The recorded check requests let tests count checks and read what each one sent.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.bean.unGzip
import com.heytap.nearx.net.ICloudHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config as Robo

/** Job 2: update from the server, and the windows that throttle it. */
@RunWith(RobolectricTestRunner::class)
// Instrumenting the library makes its System.currentTimeMillis() follow Robolectric's clock, so the windows can be passed without waiting.
@Robo(instrumentedPackages = ["com.heytap.nearx.cloudconfig"])
class UpdateTest {
    @Config("upd", type = 1)
    interface Upd

    private val dir = TestSupport.tempDir()
    private val server = TestSupport.server(dir)
    /**
     * One thread, so a task runs only after every task queued before it; idle() depends on this.
     */
    private val io = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val checks = CopyOnWriteArrayList<CheckUpdateConfigRequest>()
    private lateinit var ctrl: CloudConfigCtrl

    private fun put(version: Int) = File(dir, "upd_${version}_1").writeBytes(TestSupport.dbBytes(listOf("v$version")))

    private fun pass(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /** Returns once the library's IO work, including work it queued itself, is done. */
    private fun idle() {
        // A probe sees an empty queue only when nothing else waits behind it; up to 20 probes
        // catch work that earlier tasks queued.
        repeat(20) { if (io.submit<Boolean> { io.queue.isEmpty() }.get(20, TimeUnit.SECONDS)) return }
    }

    private fun version() = ctrl.trace("upd").run { assertTrue(state.isSuccess); configVersion }

    /** Start-up check loads version 1; then the server offers version 2. */
    private fun start() {
        put(1)
        val client = ICloudHttpClient { r ->
            if (r.url.contains("/v2/checkUpdate?")) {
                // The request body is the query value between "body=" and the next '&': URL-safe
                // Base64 of gzipped protobuf bytes.
                val body = r.url.substringAfter("body=").substringBefore('&')
                checks += CheckUpdateConfigRequest.ADAPTER.decode(Base64.getUrlDecoder().decode(body).unGzip())
            }
            // Requests go on unchanged, so recording does not alter what the server sees.
            ICloudHttpClient.DEFAULT.sendRequest(r)
        }
        ctrl = TestSupport.builder().executorService(io).setHttpClient(client).defaultConfigs(Upd::class.java).build(TestSupport.context)
        idle()
        assertEquals(1, version())
        // Version 2 appears only after version 1 has loaded, so the start-up check could not see
        // it.
        put(2)
    }

    @After
    fun tearDown() {
        server.stop()
        io.shutdownNow()
    }

    @Test
    fun checkUpdateLoadsNewerVersion() {
        start()
        // 120 001 ms is one millisecond past the two-minute window of the start-up check.
        pass(120_001)
        assertTrue(ctrl.checkUpdate())
        idle()
        assertEquals(2, version())
        assertEquals(2, ctrl.productVersion().second)
    }

    @Test
    fun checkUpdateIsRefusedForTwoMinutesAfterACheck() {
        start()
        assertFalse(ctrl.checkUpdate())
        // At 120 000 ms the window still holds; at 120 001 ms the check is accepted.
        pass(120_000)
        assertFalse(ctrl.checkUpdate())
        pass(1)
        assertTrue(ctrl.checkUpdate())
    }

    @Test
    fun notifyProductUpdatedFetchesOnlyNewerProductVersionOutsideItsWindow() {
        start()
        pass(90_000)
        ctrl.notifyProductUpdated(2) // still within 90 s of the start-up check
        pass(1)
        ctrl.notifyProductUpdated(1) // not newer than the product version
        idle()
        // Neither call sent a check, so the only request is the start-up one.
        assertEquals(1, checks.size)
        ctrl.notifyProductUpdated(2)
        idle()
        assertEquals(2, checks.size)
        assertEquals(2, version())
    }

    @Test
    fun dimenChangeSendsCheckWithNewDimen() {
        start()
        pass(120_001)
        ctrl.notifyConditionDimenChanged(3)
        idle()
        // The new dimension travels as system_condition.preview in the next check.
        assertEquals(3, checks.last().system_condition?.preview)
    }
}
