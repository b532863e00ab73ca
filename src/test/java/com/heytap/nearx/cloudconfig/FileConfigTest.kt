/*
 * Serves one file config and observes it through FileService. The test checks that the observer,
 * the direct lookup and the listing all return the same file, and that a subscriber added after
 * the load gets it at once.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.api.FileService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FileConfigTest {
    @Test
    fun observesServedFile() {
        val content = "served file".toByteArray()
        val dir = TestSupport.tempDir()
        File(dir, "doc_1_2").writeBytes(content)
        val server = TestSupport.server(dir)
        try {
            // No service configs are given, so the file is reached only through FileService.
            val ctrl = TestSupport.builder().build(TestSupport.context)
            val files = ctrl.create(FileService::class.java)
            // create(FileService) and fileService() return the same object.
            assertSame(files, ctrl.fileService())
            // A config id that is not served gives null.
            assertNull(files.file("unknown"))
            val latch = CountDownLatch(1)
            var got: File? = null
            // The callback may run on another thread, so the latch marks its arrival.
            files.observeFile("doc").subscribe({ got = it; latch.countDown() })
            // Waits up to 10 seconds for the download.
            assertTrue(latch.await(10, TimeUnit.SECONDS))
            assertArrayEquals(content, got!!.readBytes())
            // file() and listFiles() both return the file that was observed.
            assertEquals(got, files.file("doc"))
            assertEquals(listOf(got), files.listFiles())
            // A subscriber coming after the load gets the file at once.
            var late: File? = null
            files.observeFile("doc").subscribe({ late = it })
            assertEquals(got, late)
        } finally {
            server.stop()
        }
    }
}
