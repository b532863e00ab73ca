/*
 * Builds one controller with every extension point replaced: a parser naming the config, a
 * counting provider factory, an upper-casing converter, and an adapter for StringBuilder returns.
 * It then checks each one through queries and controller accessors, and finally destroys the
 * controller. The service interface has no @Config, so queries work only if the registered parser
 * supplies the config id.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.TestSupport.await
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.cloudconfig.util.getRawType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicInteger

/** No @Config: its code comes from a registered parser. */
interface PlainFruits {
    /**
     * Rows pass through the custom converter, so names come back upper-cased.
     */
    fun all(): List<Fruit>

    /**
     * StringBuilder is claimed only by the added adapter factory.
     */
    fun count(): StringBuilder
}

@RunWith(RobolectricTestRunner::class)
class ExtensionTest {
    @Test
    fun extensionPointsAndQueries() {
        val dir = TestSupport.tempDir()
        // Two rows, so the count below is "2".
        File(dir, "fruits_4_1").writeBytes(TestSupport.dbBytes(listOf("apple", "red"), listOf("plum", "purple")))
        val server = TestSupport.server(dir)
        val providers = AtomicInteger()
        // The parser returns ("fruits", 1) for any service class it is given.
        val parser = object : ConfigParser {
            override fun configInfo(service: Class<*>) = Pair("fruits", 1)
        }
        try {
            // The region " id " is expected back as "ID", trimmed and upper-cased.
            val ctrl = TestSupport.builder().setBuildInfo(ApkBuildInfo(region = " id "))
                .defaultConfigs(parser, PlainFruits::class.java)
                .entityProviderFactory(object : EntityProvider.Factory<Any> {
                    // Counts each call, then delegates to the default factory.
                    override fun newEntityProvider(context: Context, configTrace: ConfigTrace): EntityProvider<Any> {
                        providers.incrementAndGet()
                        return EntityProvider.DEFALUT.newEntityProvider(context, configTrace)
                    }
                })
                .convertFactory(object : EntityConverter.Factory {
                    // Any requested type gets a converter that makes a Fruit from data1
                    // upper-cased and data2. The cast to T is unchecked.
                    override fun <T> entityConverter(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityConverter<CoreEntity, T>? =
                        @Suppress("UNCHECKED_CAST") object : EntityConverter<CoreEntity, T> {
                            override fun convert(value: CoreEntity): T? = Fruit(value.data1.uppercase(), value.data2) as T
                        }
                })
                .addAdapterFactory(object : EntityAdapter.Factory {
                    // Returning null for other raw types leaves them to the other adapter
                    // factories.
                    override fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityAdapter<*, *>? =
                        if (getRawType(returnType) != StringBuilder::class.java) null else object : EntityAdapter<Any, StringBuilder> {
                            // The method's arguments are ignored. The count comes from a second
                            // query through the same controller.
                            override fun adapt(configId: String?, methodParams: MethodParams, args: Array<out Any?>) =
                                StringBuilder(cloudConfig.create(PlainFruits::class.java).all().size.toString())
                            override fun entityType(): Type = Fruit::class.java
                        }
                })
                .build(TestSupport.context)
            assertTrue(await(ctrl.trace("fruits")) { it.isSuccess })

            val service = ctrl.create(PlainFruits::class.java)
            // Upper-cased names show that the custom converter was applied.
            assertEquals(listOf(Fruit("APPLE", "red"), Fruit("PLUM", "purple")), service.all())
            assertEquals("2", service.count().toString())
            // Shows that the provider factory was used at least once.
            assertTrue(providers.get() > 0)
            assertTrue(ctrl.isModuleInitialized(PlainFruits::class.java))
            // The converter can also be fetched directly from the controller and applied to a
            // hand-made CoreEntity.
            assertEquals(Fruit("KIWI"), ctrl.entityConverter<CoreEntity, Fruit>(CoreEntity::class.java, Fruit::class.java)?.convert(CoreEntity(data1 = "kiwi")))

            // 4 is the same number as in the served file's name.
            assertEquals(4, ctrl.productVersion().second)
            assertEquals("ID", ctrl.regionCode())
            // conditions() includes the app's package name under "package_name".
            assertEquals(TestSupport.context.packageName, ctrl.conditions()["package_name"])

            ctrl.destroy()
            // destroy leaves the module reported as not initialized.
            assertFalse(ctrl.isModuleInitialized(PlainFruits::class.java))
        } finally {
            server.stop()
        }
    }
}
