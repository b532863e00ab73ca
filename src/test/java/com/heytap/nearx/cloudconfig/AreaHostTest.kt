/*
 * Checks area host lookups and the config update URL against a local test server that serves
 * config files from a temp directory. Each test builds a controller, waits for its config trace to
 * report success, and then queries through a service interface.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.util.checkUpdateUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@Config("cfg.example.com")
interface HostService {
    /**
     * The CountryCode annotation supplies the argument as the country code for the AreaHostEntity
     * query.
     */
    fun hosts(@CountryCode("countryCode") countryCode: String): List<AreaHostEntity>
}

@RunWith(RobolectricTestRunner::class)
class AreaHostTest {
    @Test
    fun dynamicAreaHostServesHostsByCountryCode() {
        val dir = TestSupport.tempDir()
        // Each row holds a host, a country code and an area, matching the fields of the
        // AreaHostEntity values expected below.
        File(dir, "cfg.example.com_1_1").writeBytes(
            TestSupport.dbBytes(listOf("https://cfg.example.com", "CN", "CN"), listOf("https://cfg-in.example.com", "IN", "SEA"))
        )
        val server = TestSupport.server(dir)
        try {
            val ctrl = TestSupport.builder().areaHost(DynamicAreaHost())
                .defaultConfigs(HostService::class.java).build(TestSupport.context)
            // Queries are only meaningful once the download has finished, so the test waits for
            // the trace to report success.
            assertTrue(await(ctrl.trace("cfg.example.com")) { it.isSuccess })
            val service = ctrl.create(HostService::class.java)

            // The lowercase argument still finds the IN row, which comes back matched.
            assertEquals(listOf(AreaHostEntity("IN", "https://cfg-in.example.com", "SEA", DynamicAreaHost.STATE_MATCHED)), service.hosts("in"))
            val cn = listOf(AreaHostEntity("CN", "https://cfg.example.com", "CN", DynamicAreaHost.STATE_MATCHED))
            // An empty code and the unlisted "oc" both return the CN row, marked matched.
            assertEquals(cn, service.hosts(""))
            assertEquals(cn, service.hosts("oc"))
            // "fr" has no row, so the adapter splices "-fr" into the first label of
            // "cfg.example.com". The area is empty and the state is splice.
            assertEquals(listOf(AreaHostEntity("FR", "cfg-fr.example.com", "", DynamicAreaHost.STATE_SPLICE)), service.hosts("fr"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun configUpdateUrlIsUsedAsGiven() {
        val dir = TestSupport.tempDir()
        File(dir, "fruits_1_1").writeBytes(TestSupport.dbBytes(listOf("apple")))
        val server = TestSupport.server(dir)
        // This property points at a port that should not answer. Success therefore shows the
        // controller used configUpdateUrl rather than that address.
        System.setProperty("cloudconfig.test.url", "http://127.0.0.1:1")
        try {
            // The full check-update URL is the test server's base URL plus "/v2/checkUpdate".
            val ctrl = TestSupport.builder().configUpdateUrl(server.url + checkUpdateUrl())
                .defaultConfigs(FruitService::class.java).build(TestSupport.context)
            assertTrue(await(ctrl.trace("fruits")) { it.isSuccess })
            // single() fails unless exactly one row was served.
            assertEquals("apple", ctrl.create(FruitService::class.java).all().single().name)
        } finally {
            server.stop()
        }
    }
}
