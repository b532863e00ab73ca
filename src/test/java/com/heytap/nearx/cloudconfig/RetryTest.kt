/*
 * Makes the start-up check fail by pointing the test URL at a loopback port where nothing is
 * listening. In one test, a config server is started on that same port after the failure, and the
 * CustomRetryPolicy is expected to bring the trace to success. In the other, the
 * DefaultRetryPolicy is expected to produce a log entry through the log hook.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.common.Logger
import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.bean.isFailed
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.retry.CustomRetryPolicy
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Job 10: a failed check is retried by a CustomRetryPolicy; the DefaultRetryPolicy only logs. */
@RunWith(RobolectricTestRunner::class)
class RetryTest {
    @Config("retry", type = 1)
    interface Retry

    /** Points the test URL at a loopback port nothing listens on (yet) and returns the port. */
    private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        .also { System.setProperty("cloudconfig.test.url", "http://127.0.0.1:$it") }

    @Test
    fun customPolicyRetriesFailedCheck() {
        val port = closedPort()
        val dir = TestSupport.tempDir()
        File(dir, "retry_1_1").writeBytes(TestSupport.dbBytes(listOf("x")))
        // Unlike the default policy, this one is expected to run the check again after the
        // failure.
        val ctrl = TestSupport.builder().setRetryPolicy(CustomRetryPolicy(1, 1)).defaultConfigs(Retry::class.java).build(TestSupport.context)
        val trace = ctrl.trace("retry")
        assertTrue(await(trace) { it.isFailed })
        val server = ConfigServer(dir, port).start() // the retry comes a second after the failure
        try {
            // await's default 30-second bound leaves room for the delayed retry.
            assertTrue(await(trace) { it.isSuccess })
        } finally {
            server.stop()
        }
    }

    @Test
    fun defaultPolicyLogsFailedCheck() {
        closedPort()
        val logged = CountDownLatch(1)
        TestSupport.builder().defaultConfigs(Retry::class.java).logHook(object : Logger.ILogHook {
            override fun doLog(tag: String, msg: String, throwable: Throwable?) {
                // Only a log whose tag ends with DefaultRetryPolicyTAG opens the latch; all other
                // library logs are ignored.
                if (tag.endsWith("DefaultRetryPolicyTAG")) logged.countDown()
            }
        }).build(TestSupport.context)
        // The controller is not kept; building it is enough to start the check that fails and
        // reaches the policy.
        assertTrue(logged.await(10, TimeUnit.SECONDS))
    }
}
