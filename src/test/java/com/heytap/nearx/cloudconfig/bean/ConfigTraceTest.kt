package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.TestSupport
import com.heytap.nearx.net.INetworkCallback
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConfigTraceTest {
    @Test
    fun localCopyStaysThroughCheckAndFailure() {
        // Built off the main thread, start-up ends within build; offline, no check runs.
        val ctrl = FutureTask { TestSupport.builder().networkCallback(INetworkCallback { false }).build(TestSupport.context) }
            .also { Thread(it).start() }.get(10, TimeUnit.SECONDS)
        val listener = ctrl.configStateListener()
        listener.onCacheConfigLoaded(listOf(ConfigData("cached", 1, 3)))
        val trace = ctrl.trace("cached")
        assertEquals(1, trace.state)
        val seen = mutableListOf<Int>()
        val observer: (Int) -> Unit = { seen += it }
        trace.registerObserver(observer)
        listener.onConfigVersionChecking("cached")
        listener.onConfigNewVersion(1, "cached", 4)
        listener.onConfigLoading(1, "cached", 2)
        listener.onConfigLoadFailed(1, "cached", -101, null)
        assertEquals(listOf(10, 20, 40, 200), seen.map { it and 0xFFFF })
        assertTrue(seen.all { it.isExist } && trace.state.isFailed)
        trace.unregisterObserver(observer)
        listener.onConfigUpdated(1, "cached", 4, "")
        assertEquals(4, seen.size)
        assertTrue(trace.state.isSuccess && trace.state.isExist)
        listener.onConfigUpdated(1, "cached", -1, "")
        assertTrue(trace.state == -8 && !trace.state.isExist)

        // No local copy: checking and failure are not "exist".
        val fresh = ctrl.trace("fresh")
        listener.onConfigVersionChecking("fresh")
        assertTrue(fresh.state == 10 && !fresh.state.isExist)
        listener.onConfigLoadFailed(1, "fresh", -101, null)
        assertTrue(fresh.state == 200 && !fresh.state.isExist)
    }
}
