/*
 * Tests start-up without a network. Built-in packs load offline, a pack with an altered signature
 * is refused, a downloaded config is read back after a restart from the same directory, and builds
 * sharing a product id return one instance.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.net.INetworkCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.experimental.xor

@RunWith(RobolectricTestRunner::class)
class HardcodeConfigTest {
    /**
     * The default value lets Row be created with no arguments.
     */
    data class Row(@FieldIndex(1) val name: String = "")

    @Config("rows")
    interface Rows {
        fun all(): List<Row>?
    }

    /**
     * Reports no network, so start-up cannot download and only built-in or stored configs can
     * load.
     */
    private val offline = object : INetworkCallback {
        override fun isNetworkAvailable() = false
    }

    /**
     * Each call gets a fresh product id and temp dir unless they are given, so tests do not share
     * controllers or files.
     */
    private fun builder(id: String = TestSupport.productId(), dir: String = TestSupport.tempDir().path) =
        CloudConfigCtrl.Builder().apiEnv(Env.TEST).productId(id).configDir(dir).defaultConfigs(Rows::class.java)

    /** Built off the main thread, start-up runs in build itself, so it is over when this returns. */
    private fun startOffline(builder: CloudConfigCtrl.Builder) =
        CompletableFuture.supplyAsync { builder.networkCallback(offline).build(TestSupport.context) }.get(10, TimeUnit.SECONDS)

    /**
     * Returns the given bytes as the built-in config source.
     */
    private fun hardcoded(pack: ByteArray) = object : IHardcodeSources {
        override fun sourceBytes() = pack
    }

    /**
     * A null result from all() is treated as an empty list.
     */
    private fun names(ctrl: CloudConfigCtrl) = ctrl.create(Rows::class.java).all().orEmpty().map { it.name }

    @Test
    fun hardcodedConfigIsQueryableOffline() {
        // The pack is built for config "rows" and holds one row.
        val ctrl = startOffline(builder().hardcodeConfigs(hardcoded(ConfigServer.pack("rows", 1, 1, TestSupport.dbBytes(listOf("a"))))))
        assertTrue(ctrl.trace("rows").state.isExist)
        assertEquals(listOf("a"), names(ctrl))
    }

    @Test
    fun hardcodedConfigWithBadSignatureIsRefused() {
        // The same pack as in the previous test, with one byte changed below.
        val pack = ConfigServer.pack("rows", 1, 1, TestSupport.dbBytes(listOf("a")))
        pack[25] = pack[25] xor 1 // inside the signature, which starts after the 19-byte header fields
        val ctrl = startOffline(builder().hardcodeConfigs(hardcoded(pack)))
        // The altered pack is not stored, and queries return nothing.
        assertFalse(ctrl.trace("rows").state.isExist)
        assertEquals(emptyList<String>(), names(ctrl))
    }

    @Test
    fun storedConfigSurvivesRestart() {
        val dir = TestSupport.tempDir()
        File(dir, "rows_1_1").writeBytes(TestSupport.dbBytes(listOf("b")))
        val server = TestSupport.server(dir)
        val id = TestSupport.productId()
        val configDir = TestSupport.tempDir().path
        // This controller is built while the server is up, so it downloads "rows".
        val first = builder(id, configDir).build(TestSupport.context)
        try {
            assertTrue(await(first.trace("rows")) { it.isSuccess })
        } finally {
            server.stop()
        }
        // Removing this entry from the map means the next build with the same id makes a new
        // controller instead of returning this one.
        CloudConfigCtrl.ccMap.values.removeIf { it.get() === first }
        // The network is off and configDir is the same, so the config can only come from the
        // stored copy.
        val restarted = startOffline(builder(id, configDir))
        assertNotSame(first, restarted)
        assertTrue(restarted.trace("rows").state.isExist)
        assertEquals(listOf("b"), names(restarted))
    }

    @Test
    fun sameBuildKeyGivesSameInstance() {
        val id = TestSupport.productId()
        // The two builders share only the product id, since each gets its own temp dir, yet the
        // same instance comes back.
        assertSame(startOffline(builder(id)), startOffline(builder(id)))
    }
}
