/*
 * Checks region handling. CountryCodeHandler fills a query's country values from an argument and
 * falls back to the build region. CloudConfigInnerHost picks the update URL by environment and
 * region when no host is resolved. ctrl builds a controller with the given ApkBuildInfo region, in
 * TEST or RELEASE.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.cloudconfig.impl.CountryCodeHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The release hosts are the surefire settings cloudconfig.cn.url and cloudconfig.config.url (pom.xml).
@RunWith(RobolectricTestRunner::class)
class RegionTest {
    private fun ctrl(region: String, debug: Boolean = false) = TestSupport.builder().apiEnv(if (debug) Env.TEST else Env.RELEASE)
        .setBuildInfo(ApkBuildInfo(region = region)).build(TestSupport.context)

    @Test
    fun countryCodeHandlerNormalisesAndFallsBack() {
        val handler = CountryCodeHandler<String>(ctrl("ID", true), Any::class.java.getMethod("toString"), 0, "country")
        // Argument and expected code: "oc" gives CN, "fr" is upper-cased, and an empty or null
        // argument falls back to the controller's region ID.
        for ((arg, code) in listOf("oc" to "CN", "fr" to "FR", "" to "ID", null to "ID")) {
            val params = EntityQueryParams("hosts")
            handler.apply(params, arg)
            // The same code must appear in the like-query and in the countryCode extra, while
            // areaHost carries the config code hosts.
            assertEquals(listOf(code, code, "hosts"), listOf(params.queryLike["country"], params.extParam("countryCode"), params.extParam("areaHost")))
        }
    }

    @Test
    fun unresolvedHostFallsBackToDefaults() {
        fun url(ctrl: CloudConfigCtrl) = CloudConfigInnerHost().apply { onAttach(ctrl) }.configUpdateUrl
        // TEST uses the TestEnv URL; in RELEASE, CN goes to its own host and other regions, here
        // ID, go to the general one.
        assertEquals(TestEnv.cloudConfigUrl(), url(ctrl("OC", debug = true)))
        assertEquals("https://config.invalid", url(ctrl("ID")))
        assertEquals("https://cn.config.invalid", url(ctrl("CN")))
    }
}
