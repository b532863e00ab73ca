package example

import android.database.sqlite.SQLiteDatabase
import com.heytap.env.ConfigServer
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.anotation.Config
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** One row of the "fruits" config: columns data1 and data2. */
data class Fruit(@FieldIndex(1) val name: String = "", @FieldIndex(2) val color: String = "")

/** The app's view of the "fruits" config (type 1, a SQLite table). */
@Config("fruits", 1)
interface FruitService {
    fun all(): List<Fruit>
}

/**
 * Fills a server folder with one database config, starts the config-server stand-in over it, and
 * reads the config through the library. Robolectric hosts the Android side.
 */
@RunWith(RobolectricTestRunner::class)
class CloudConfigExample {
    @Test
    fun run() {
        val folder = Files.createTempDirectory("config-server").toFile()
        val db = File(folder, "fruits.db")
        SQLiteDatabase.openOrCreateDatabase(db, null).use {
            it.execSQL("CREATE TABLE CoreEntity (id INTEGER PRIMARY KEY, " + (1..20).joinToString { i -> "data$i TEXT NOT NULL DEFAULT ''" } + ")")
            listOf("apple" to "red", "banana" to "yellow", "plum" to "purple").forEach { (name, color) ->
                it.execSQL("INSERT INTO CoreEntity (data1, data2) VALUES (?, ?)", arrayOf(name, color))
            }
        }
        db.renameTo(File(folder, "fruits_1_1")) // config code "fruits", version 1, type 1
        val server = ConfigServer(folder).start()
        System.setProperty("cloudconfig.test.url", server.url)

        val cloudConfig = CloudConfigCtrl.Builder()
            .apiEnv(Env.TEST)
            .productId("example")
            .configDir(Files.createTempDirectory("config-client").toString())
            .defaultConfigs(FruitService::class.java)
            .build(RuntimeEnvironment.getApplication())
        val updated = CountDownLatch(1)
        cloudConfig.configStateListener().addConfigStateListener(object : IConfigStateListener {
            override fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String) = updated.countDown()
        })
        check(updated.await(30, TimeUnit.SECONDS)) { "no update from ${server.url}" }

        cloudConfig.create(FruitService::class.java).all().forEach { println(it) }
        server.stop()
    }
}
