/*
 * Exercises type-3 configs, which arrive as a zip holding plugin files plus an optional encoded
 * TapManifest that lists each plugin's md5. serve builds that zip and starts a server over it.
 * online holds the controller's network check on a latch, so a state listener can be attached
 * first. One test checks that a matching package is unpacked and that manifest() resolves each
 * plugin to its local file. The other checks that a package with a wrong md5, or with no manifest,
 * fails and is not found as a local copy by a restarted controller using the same product id and
 * folder.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isFailed
import com.heytap.nearx.net.INetworkCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PluginConfigTest {
    @Config("plugins", 3)
    interface Plugins {
        fun manifest(): TapManifest
    }

    private val files = mapOf("alpha.so" to byteArrayOf(1, 2, 3), "beta.so" to "beta".toByteArray())

    /**
     * Lower-case hex, two digits per byte, so byte 0x0a becomes "0a"; the manifest entries carry
     * this form.
     */
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves a type-3 package: [files] plus a TapManifest giving each name the md5 in [md5s] (none when null). */
    private fun serve(files: Map<String, ByteArray>, md5s: Map<String, String>?): ConfigServer {
        // The zip is built in memory; use closes the ZipOutputStream, which finishes the archive
        // before out is read below.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            val manifest = md5s?.let { m -> TapManifest(artifactId = "plugins", pluginList = m.map { PluginInfo(pluginName = it.key, md5 = it.value) }) }
            (files + listOfNotNull(manifest?.let { "TapManifest" to TapManifest.ADAPTER.encode(it) })).forEach { (name, bytes) ->
                z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry()
            }
        }
        // Stored as plugins_1_3, version 1 of code plugins with type 3, in a fresh folder that the
        // server reads.
        return TestSupport.tempDir().let { File(it, "plugins_1_3").writeBytes(out.toByteArray()); TestSupport.server(it) }
    }

    /**
     * By default each controller gets a fresh product id and folder. refusedAlsoAfterRestart
     * passes the same pair twice, so the second controller sees the first one's files.
     */
    private fun builder(id: String = TestSupport.productId(), dir: String = TestSupport.tempDir().path) =
        CloudConfigCtrl.Builder().apiEnv(Env.TEST).productId(id).configDir(dir).defaultConfigs(Plugins::class.java)

    /** Start-up goes online only once [ready] opens, so listeners can be added before anything loads. */
    private fun online(ready: CountDownLatch) = builder().networkCallback(object : INetworkCallback {
        // Blocks the network check for up to 10 seconds; if the latch never opens, this returns
        // false and start-up proceeds as if offline.
        override fun isNetworkAvailable() = ready.await(10, TimeUnit.SECONDS)
    }).build(TestSupport.context)

    @Test
    fun servesManifestWithUnpackedPlugins() {
        // The manifest md5s match the served bytes, so the package should be accepted.
        val server = serve(files, files.mapValues { md5(it.value) })
        try {
            val ready = CountDownLatch(1)
            val updated = CountDownLatch(1)
            val ctrl = online(ready)
            // The listener is added while the network check is still blocked, so the update event
            // cannot be missed.
            ctrl.configStateListener().addConfigStateListener(object : IConfigStateListener {
                override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) = updated.countDown()
            })
            ready.countDown()
            assertTrue(updated.await(10, TimeUnit.SECONDS))
            val plugins = ctrl.create(Plugins::class.java).manifest().pluginList
            assertEquals(files.keys, plugins.map { it.pluginName }.toSet())
            // localPath!! requires each listed plugin to have a file, and its bytes must equal the
            // served ones exactly.
            plugins.forEach { assertArrayEquals(it.pluginName, files[it.pluginName], File(it.localPath!!).readBytes()) }
            // Each plugin gets its own file among similar names, none when its file is gone; no manifest gives the default one.
            val folder = File(ctrl.trace("plugins").configPath)
            // beta.so.bak has a name similar to beta.so, and the lookup must still return beta.so
            // itself; alpha.so is deleted so its localPath must come back null.
            File(folder, "beta.so.bak").writeBytes(byteArrayOf(0))
            File(folder, "alpha.so").delete()
            val paths = ctrl.create(Plugins::class.java).manifest().pluginList.associate { it.pluginName to it.localPath }
            assertEquals(mapOf("alpha.so" to null, "beta.so" to File(folder, "beta.so").absolutePath), paths)
            File(folder, "TapManifest").delete()
            // Without the TapManifest file, manifest() returns a default-constructed TapManifest
            // rather than throwing.
            assertEquals(TapManifest(), ctrl.create(Plugins::class.java).manifest())
        } finally {
            server.stop()
        }
    }

    @Test
    fun refusedPackageIsNotKeptAfterRestart() {
        // The manifest gives the md5 of byte 2 for a file holding byte 1, so the check must fail.
        refusedAlsoAfterRestart(serve(mapOf("a.so" to byteArrayOf(1)), mapOf("a.so" to md5(byteArrayOf(2)))))
        refusedAlsoAfterRestart(serve(mapOf("a.so" to byteArrayOf(1)), null)) // no manifest
    }

    private fun refusedAlsoAfterRestart(server: ConfigServer) {
        val id = TestSupport.productId()
        val configDir = TestSupport.tempDir().path
        try {
            val ctrl = builder(id, configDir).build(TestSupport.context)
            assertTrue(await(ctrl.trace("plugins")) { it.isFailed })
            assertTrue(ctrl.create(Plugins::class.java).manifest().pluginList.isEmpty())
            // Drops this controller's entry from the global ccMap, matched through get(), before a
            // second controller is built with the same id.
            CloudConfigCtrl.ccMap.values.removeIf { it.get() === ctrl }
        } finally {
            server.stop()
        }
        // Built off the main thread, start-up runs inside build.
        val restarted = CompletableFuture.supplyAsync {
            // The network is reported unavailable, so the restarted controller has only what the
            // first one left on disk.
            builder(id, configDir).networkCallback(object : INetworkCallback {
                override fun isNetworkAvailable() = false
            }).build(TestSupport.context)
        }.get(10, TimeUnit.SECONDS)
        // isExist false means no local copy of the refused package was kept.
        assertFalse("refused package kept as a local copy", restarted.trace("plugins").state.isExist)
        assertTrue(restarted.create(Plugins::class.java).manifest().pluginList.isEmpty())
    }
}
