package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.TestSupport
import com.heytap.nearx.cloudconfig.anotation.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MethodParamsTest {
    @Config("mp")
    interface Bad {
        fun twoDefaults(@Default a: String, @Default b: String): String
        @Key("mp", nonull = true)
        fun nonullWithoutDefault(@QueryName("data1") n: String): String
        fun twoAnnotations(@QueryName("data1") @Default n: String): String
        fun notMap(@QueryMap q: String): List<String>
        fun intKeys(@QueryLike q: Map<Int, String>): List<String>
    }

    interface NoKey { fun all(): List<String> }

    private fun fails(msg: String, call: () -> Unit) =
        assertTrue(assertThrows(IllegalArgumentException::class.java, call).message!!.contains(msg))

    @Test
    fun firstCallRejectsBadAnnotations() {
        val ctrl = TestSupport.builder().build(TestSupport.context)
        val bad = ctrl.create(Bad::class.java)
        fails("duplicate default") { bad.twoDefaults("a", "b") }
        fails("at least one param with @Default") { bad.nonullWithoutDefault("a") }
        fails("Multiple annotations found") { bad.twoAnnotations("a") }
        fails("parameter type must be Map") { bad.notMap("a") }
        fails("keys must be of type String") { bad.intKeys(mapOf(1 to "a")) }
        fails("Key method annotation is required") { ctrl.create(NoKey::class.java).all() }
    }
}
