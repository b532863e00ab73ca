/*
 * Covers Builder.build: a blank product id is refused, and a destroyed controller is not reused by
 * the next build.
 */
package com.heytap.nearx.cloudconfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test(expected = IllegalArgumentException::class)
    fun blankProductIdIsRefused() {
        // A product id of only spaces counts as blank.
        CloudConfigCtrl.Builder().productId("  ").build(context)
    }

    @Test
    fun buildNamesProduct() {
        val ctrl = CloudConfigCtrl.Builder().productId("build-test").build(context)
        // The first element of productVersion() is the product id.
        assertEquals("build-test", ctrl.productVersion().first)
        ctrl.destroy()
        // After destroy, the same product id yields a new instance.
        assertNotSame(ctrl, CloudConfigCtrl.Builder().productId("build-test").build(context))
    }
}
