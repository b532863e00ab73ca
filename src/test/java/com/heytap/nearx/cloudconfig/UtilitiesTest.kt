package com.heytap.nearx.cloudconfig

import com.heytap.nearx.cloudconfig.device.*
import com.heytap.nearx.cloudconfig.util.AppInfoUtil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    @Test
    fun fbeOnlyForFileCrypto() {
        try {
            for ((type, fbe) in listOf("block" to false, "file" to true)) {
                ShadowSystemProperties.override("ro.crypto.type", type)
                assertEquals(fbe, AppInfoUtil.isFBEVersion())
            }
        } finally {
            ShadowSystemProperties.reset()
        }
    }

    @Test
    fun writeAndReadFile() {
        val path = File(TestSupport.tempDir(), "a/b/notes.txt").path
        assertTrue(writeFile(path, "one\n", false))
        assertTrue(writeFile(path, "two", true))
        assertEquals("one\r\ntwo\r\n", readFile(path, "UTF-8").toString())
        assertTrue(writeFile(path, "three", false))
        assertFalse(writeFile(path, "", true))
        assertEquals("three\r\n", readFile(path, "UTF-8").toString())
        assertNull(readFile("$path.missing", "UTF-8"))
    }
}
