/*
 * Release or test environment; only TEST counts as debug and builds its check-update URL from the
 * test environment.
 */
package com.heytap.nearx.cloudconfig

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.util.checkUpdateUrl

enum class Env {
    RELEASE,
    TEST;

    fun isDebug() = this == TEST

    fun testUpdateUrl() = TestEnv.cloudConfigUrl() + checkUpdateUrl()
}
