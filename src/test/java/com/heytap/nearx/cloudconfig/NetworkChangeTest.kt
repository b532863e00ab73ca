package com.heytap.nearx.cloudconfig

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.bean.isFailed
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Job 11: with setNetWorkChangeUpdate(), a WIFI-only config waits for WIFI and loads on the connectivity broadcast, without a retry meanwhile. */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeTest {
    @Config("net", type = 1)
    interface Net

    private fun activeNetwork(type: Int) = shadowOf(TestSupport.context.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    @Test
    fun wifiOnlyConfigLoadsWhenWifiArrives() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        val dir = TestSupport.tempDir()
        File(dir, "net_1_1.wifi").writeBytes(TestSupport.dbBytes(listOf("x")))
        val server = TestSupport.server(dir)
        try {
            val retried = AtomicBoolean()
            val policy = object : IRetryPolicy by DefaultRetryPolicy() {
                override fun onCheckUpdateFailed(tag: String) = retried.set(true)
            }
            val ctrl = TestSupport.builder().setNetWorkChangeUpdate().setRetryPolicy(policy).defaultConfigs(Net::class.java).build(TestSupport.context)
            val trace = ctrl.trace("net")
            assertTrue(await(trace) { it.isFailed })
            assertEquals(-12, trace.currStep)
            activeNetwork(ConnectivityManager.TYPE_WIFI)
            // The wait for WIFI is recorded just after the failure is reported, so the broadcast is repeated (bounded) until it is seen.
            // Robolectric delivers to a receiver registered with a permission only broadcasts sent with that same permission.
            val loaded = (1..10).any {
                TestSupport.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION), "android.permission.CHANGE_NETWORK_STATE")
                shadowOf(Looper.getMainLooper()).idle()
                await(trace, 2) { it.isSuccess }
            }
            assertTrue(loaded)
            assertFalse(retried.get()) // it waited for WIFI instead of retrying
        } finally {
            server.stop()
        }
    }
}
