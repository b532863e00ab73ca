package com.heytap.nearx.cloudconfig.datasource

import com.heytap.common.*
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.TestSupport
import com.heytap.nearx.cloudconfig.bean.ConfigData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DirConfigTest {
    private val root = TestSupport.tempDir()
    private val product = TestSupport.productId()
    private fun dir(cond: String = "A") = DirConfig(TestSupport.context, Env.TEST, product, root.path, cond, Logger(LogLevel.LEVEL_ERROR, "t"), false, "")

    private fun DirConfig.store(id: String, v: Int, type: Int) = File(filePath(id, v, type)).apply {
        if (type == 3) { mkdirs(); File(this, "plugin").writeText("p") } else writeText("x")
    }

    @Test
    fun versionsPersistPerConditions() {
        dir().apply { updateConfigVersion("c", 3); updateProductVersion(5); updateDimen(2) }
        val d = dir()
        assertEquals(listOf(3, -1, 5, 2), d.run { listOf(configVersion("c"), configVersion("x"), productVersion(), dimen()) })
        assertEquals(-1, dir("B").configVersion("c"))
    }

    @Test
    fun filePathPlacesEachType() {
        val d = dir()
        val db = File(d.filePath("c", 3, 1))
        assertTrue(db.parentFile == TestSupport.context.getDatabasePath("x").parentFile && db.name.endsWith("c@3"))
        for (type in 2..3) assertTrue(d.filePath("c", 3, type).startsWith(root.path))
        val temp = File(d.filePath("c", 3, 0, "tmp"))
        assertTrue(temp.path.startsWith(root.path) && temp.name.endsWith("c@3.tmp"))
    }

    @Test
    fun keepsNewestAndClearsOtherConditions() {
        val d = dir()
        val old = listOf(d.store("f", 1, 2), d.store("db", 2, 1), d.store("p", 1, 3))
        val kept = listOf(d.store("f", 3, 2), d.store("db", 4, 1), d.store("p", 2, 3))
        File(d.filePath("empty", 1, 3)).mkdirs()
        assertEquals(setOf(ConfigData("f", 2, 3), ConfigData("db", 1, 4), ConfigData("p", 3, 2)), d.validateLocalConfigs().toSet())
        assertTrue(old.none { it.exists() } && kept.all { it.exists() })

        val other = dir("B").run { listOf(store("f", 1, 2), store("db", 1, 1)) }
        d.clearOtherConditionsConfig()
        assertTrue(other.none { it.exists() } && kept.all { it.exists() })
    }
}
