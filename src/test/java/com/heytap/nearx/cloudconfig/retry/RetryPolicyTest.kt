package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.TestSupport
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.bean.*
import com.heytap.nearx.net.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RetryPolicyTest {
    @Config("retry_cfg")
    interface RetryService

    @Test
    fun failuresSpendTriesThenRefillAndRecord() {
        val requests = AtomicInteger()
        // Check 4 succeeds (config disabled, still an update); others fail.
        val ok = CheckUpdateConfigResponse(200, listOf(UpdateConfigItem("retry_cfg", 1, -2)), 1)
        val client = ICloudHttpClient {
            if (requests.incrementAndGet() != 4) throw IOException("offline")
            IResponse(200, "OK", null, CheckUpdateConfigResponse.ADAPTER.encode(ok).gzip())
        }
        val events = LinkedBlockingQueue<Int>() // checks sent at each "retries spent" event
        val handler = object : StatisticHandler {
            override fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>) {
                if ("$categoryId/$eventId" == "10010/10013") events.add(requests.get())
            }
        }
        val policy = CustomRetryPolicy(2, 1)
        val ctrl = TestSupport.builder().setHttpClient(client).statisticHandler(handler).setRetryPolicy(policy)
            .defaultConfigs(RetryService::class.java).build(TestSupport.context)
        // Start-up check fails, then both retries fail.
        assertEquals(3, events.poll(15, SECONDS))
        // The event refilled the tries: a new failure is retried, and succeeds.
        policy.onCheckUpdateFailed("again")
        val trace = ctrl.trace("retry_cfg")
        assertTrue(TestSupport.await(trace) { trace.currStep == -2 })
        // The success refilled them too: two failing retries before the next event.
        policy.onCheckUpdateFailed("after success")
        assertEquals(6, events.poll(15, SECONDS))
    }
}
