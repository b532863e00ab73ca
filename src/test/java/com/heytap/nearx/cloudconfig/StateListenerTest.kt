/*
 * Records the order of state-listener callbacks for one config load, then checks the trace. The
 * network callback blocks on a latch, so the listener is attached before the start-up check can
 * begin. Once the latch opens, the test waits for onConfigUpdated and compares the full event
 * list. It then checks the trace's state, version 3 and an existing config file.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.net.INetworkCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StateListenerTest {
    @Test
    fun listenerFollowsCheckAndDownload() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_3_1").writeBytes(TestSupport.dbBytes(listOf("apple")))
        val server = TestSupport.server(dir)
        val listening = CountDownLatch(1)
        val updated = CountDownLatch(1)
        // Callbacks arrive on library threads while the test thread reads the list, hence a
        // thread-safe list.
        val events = CopyOnWriteArrayList<String>()
        try {
            val ctrl = TestSupport.builder().defaultConfigs(FruitService::class.java)
                .networkCallback(object : INetworkCallback {
                    override fun isNetworkAvailable() = listening.await(10, TimeUnit.SECONDS)
                }).build(TestSupport.context)
            ctrl.configStateListener().addConfigStateListener(object : IConfigStateListener {
                override fun onConfigVersionChecking(configId: String) { events += "checking $configId" }
                override fun onConfigNewVersion(configType: Int, configId: String, version: Int) { events += "new $configId $version" }
                override fun onConfigLoading(configType: Int, configId: String, step: Int) { events += "step $step" }
                override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) {
                    events += "updated $configId $version"
                    updated.countDown()
                }
            })
            // Opening the latch lets isNetworkAvailable return true, which starts the check.
            listening.countDown()
            assertTrue(updated.await(10, TimeUnit.SECONDS))
            // One check, then the new version 3 from fruits_3_1, loading steps 0 to 3, and the
            // update. Any extra or reordered callback fails this exact comparison.
            assertEquals(listOf("checking fruits", "new fruits 3", "step 0", "step 1", "step 2", "step 3", "updated fruits 3"), events)
            val trace = ctrl.trace("fruits")
            assertTrue(trace.state.isSuccess)
            assertEquals(3, trace.configVersion)
            assertTrue(File(trace.configPath).exists())
        } finally {
            server.stop()
        }
    }
}
