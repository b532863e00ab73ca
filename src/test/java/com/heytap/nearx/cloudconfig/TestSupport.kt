package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Test helpers: a config-server folder, SQLite config files, controllers and bounded waits. */
object TestSupport {
    private val ids = AtomicInteger()

    val context get() = RuntimeEnvironment.getApplication()

    fun tempDir(): File = Files.createTempDirectory("cc").toFile()

    /** A SQLite config file: table CoreEntity with columns data1..data20, one row per list. */
    fun dbBytes(vararg rows: List<String>): ByteArray {
        val file = File(tempDir(), "config.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE CoreEntity (id INTEGER PRIMARY KEY, " + (1..20).joinToString { "data$it TEXT NOT NULL DEFAULT ''" } + ")")
            rows.forEach { row ->
                db.execSQL(
                    "INSERT INTO CoreEntity (" + row.indices.joinToString { "data${it + 1}" } + ") VALUES (" + row.joinToString { "?" } + ")",
                    row.toTypedArray()
                )
            }
        }
        return file.readBytes()
    }

    /** Starts a config server on a free port over [dir] and points TestEnv at it. */
    fun server(dir: File): ConfigServer = ConfigServer(dir).start().also { System.setProperty("cloudconfig.test.url", it.url) }

    fun productId() = "product${ids.incrementAndGet()}"

    fun builder(): CloudConfigCtrl.Builder =
        CloudConfigCtrl.Builder().apiEnv(Env.TEST).productId(productId()).configDir(tempDir().path)

    /** Waits (bounded) until the trace's state passes [test]. */
    fun await(trace: ConfigTrace, seconds: Long = 30, test: (Int) -> Boolean): Boolean {
        val latch = CountDownLatch(1)
        val observer = { state: Int -> if (test(state)) latch.countDown() }
        trace.registerObserver(observer)
        if (test(trace.state)) latch.countDown()
        return latch.await(seconds, TimeUnit.SECONDS).also { trace.unregisterObserver(observer) }
    }
}
