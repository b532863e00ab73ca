/*
 * Drives the start-up check against a real config server and inspects the trace each config ends
 * in. start installs version 1 of every code from hardcoded packages and runs all IO on one
 * single-thread executor. drain waits until that executor has no queued work, so asserts run after
 * the round ends. client wraps the default HTTP client to rewrite chosen answers, which lets tests
 * drop a code from the answer, throw on the first check, or flip a bit in a download. tearDown
 * stops the server and installs a fresh executor.
 */
package com.heytap.nearx.cloudconfig

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.bean.unGzip
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.net.ICloudHttpClient
import com.heytap.nearx.net.IResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** The branches of the start-up check's answer, seen on each config's trace (step of the last failure). */
@RunWith(RobolectricTestRunner::class)
class UpdateBranchesTest {
    private val dir = TestSupport.tempDir()
    private val server = TestSupport.server(dir)
    /**
     * One thread with an unbounded queue runs tasks in order. A task that finds the queue empty
     * therefore runs after all earlier work.
     */
    private val io = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue())

    @After
    fun tearDown() {
        server.stop()
        io.shutdownNow()
        // Without a fresh executor, later tests would get this one, which has been shut down.
        CloudConfigCtrl.Builder().executorService(Executors.newCachedThreadPool()) // the IO executor is global
    }

    private fun serve(vararg names: String) = names.forEach { File(dir, it).writeBytes(TestSupport.dbBytes(listOf(it))) }

    /** Builds with a stored version 1 of each code (a signed package installed at start), updates on network changes on, and waits for the start-up check. */
    private fun start(vararg codes: String, client: ICloudHttpClient = ICloudHttpClient.DEFAULT, policy: IRetryPolicy = DefaultRetryPolicy()): CloudConfigCtrl {
        // Each code gets a packed version 1 holding one row, installed at start as the stored
        // copy.
        val local = codes.map { object : IHardcodeSources { override fun sourceBytes() = ConfigServer.pack(it, 1, 1, TestSupport.dbBytes(listOf(it))) } }
        val ctrl = TestSupport.builder().executorService(io).setHttpClient(client).setRetryPolicy(policy).setNetWorkChangeUpdate()
            .hardcodeConfigs(*local.toTypedArray()).build(TestSupport.context)
        drain()
        return ctrl
    }

    private fun drain() {
        // The probe runs on the IO thread itself and returns as soon as it sees an empty queue.
        // Otherwise it is resubmitted, up to 20 times, each time waiting at most 20 seconds.
        repeat(20) { if (io.submit<Boolean> { io.queue.isEmpty() }.get(20, TimeUnit.SECONDS)) return }
    }

    /** Passes requests on, rewriting the answers of those whose URL contains [path]. */
    private fun client(path: String, edit: (ByteArray) -> ByteArray) = ICloudHttpClient { r ->
        ICloudHttpClient.DEFAULT.sendRequest(r).let { if (path in r.url) IResponse(it.code, it.message, it.header, edit(it.body()!!)) else it }
    }

    @Test
    fun answersWithoutDownloadReportTheirSteps() {
        // Against the stored version 1: gone is served at -1, off at 0 and same at 1, while
        // missing is not served at all.
        serve("gone_-1_1", "off_0_1", "same_1_1")
        val ctrl = start("gone", "off", "missing", "same")
        val gone = ctrl.trace("gone")
        assertEquals(-8, gone.state)
        assertEquals(-1, gone.configVersion)
        // configPath is still set, but the file it names is gone.
        assertTrue(gone.configPath.isNotEmpty() && !File(gone.configPath).exists())
        assertEquals(-3, ctrl.trace("off").currStep)
        assertEquals(-2, ctrl.trace("missing").currStep)
        assertEquals(-5, ctrl.trace("same").currStep)
        // same keeps its stored copy.
        assertTrue(ctrl.trace("same").state.isExist)
    }

    @Test
    fun answerMissingARequestedCodeIsDropped() {
        serve("a_2_1", "b_2_1")
        // The answer is gzip-encoded protobuf. It is decoded, b's item is removed, and it is
        // re-encoded, so a is still answered.
        val ctrl = start("a", "b", client = client("/v2/checkUpdate?") { body ->
            val answer = CheckUpdateConfigResponse.ADAPTER.decode(body.unGzip())
            CheckUpdateConfigResponse.ADAPTER.encode(answer.copy(item_list = answer.item_list.filter { it.config_code != "b" })).gzip()
        })
        assertEquals(-11, ctrl.trace("b").currStep)
        // a stays at version 1 and is not marked success, even though version 2 is served.
        assertEquals(1, ctrl.trace("a").configVersion)
        assertFalse(ctrl.trace("a").state.isSuccess)
    }

    @Test
    fun checkThatThrowsDoesNotBlockTheNextOne() {
        serve("t_2_1")
        val thrown = AtomicBoolean()
        // Only the first checkUpdate request throws; getAndSet lets every later one through.
        val ctrl = start("t", client = ICloudHttpClient { r ->
            if ("/v2/checkUpdate?" in r.url && !thrown.getAndSet(true)) throw IllegalStateException("no route") else ICloudHttpClient.DEFAULT.sendRequest(r)
        })
        assertTrue(thrown.get())
        // A forced check after the throw still runs and loads version 2.
        assertTrue(ctrl.checkUpdate(true))
        drain()
        assertEquals(2, ctrl.trace("t").configVersion)
    }

    @Test
    fun wifiOnlyItemFailsOffWifiAndWaitsOnlyThatRound() {
        shadowOf(TestSupport.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
        )
        serve("w_2_1.wifi", "s_1_1")
        val retries = AtomicInteger()
        // Flips the last bit of s's download. s downloads only in the second round, once s_2_1 is
        // served; in the first round w stays on version 1 because the network is mobile.
        val ctrl = start("w", "s", client = client("/download/s_") { b -> b.also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() } }, policy = object : IRetryPolicy by DefaultRetryPolicy() {
            override fun onCheckUpdateFailed(tag: String) { retries.incrementAndGet() }
        })
        assertEquals(-12, ctrl.trace("w").currStep)
        assertEquals(1, ctrl.trace("w").configVersion)
        assertEquals(0, retries.get()) // waits for WIFI
        // Next round: w may load on any network now, s fails; that failure goes to the retry policy.
        File(dir, "w_2_1.wifi").renameTo(File(dir, "w_2_1"))
        File(dir, "s_1_1").renameTo(File(dir, "s_2_1"))
        assertTrue(ctrl.checkUpdate(true))
        drain()
        assertEquals(2, ctrl.trace("w").configVersion)
        // Exactly one retry, from s's failure in the second round, not from w's earlier wait.
        assertEquals(1, retries.get())
    }

    @Test
    fun packageWithBadSignatureIsRefused() {
        serve("s_2_1")
        var tampered = false
        val ctrl = start("s", client = client("/download/") { body ->
            tampered = true
            // XOR 1 flips the lowest bit of the last byte, so 0x41 becomes 0x40.
            body.also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }
        })
        assertTrue(tampered)
        assertEquals(-101, ctrl.trace("s").currStep)
        assertEquals(1, ctrl.trace("s").configVersion)
        // The refused download leaves the stored version 1 in place.
        assertTrue(ctrl.trace("s").state.isExist)
    }
}
