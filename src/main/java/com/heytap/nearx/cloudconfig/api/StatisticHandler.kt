/*
 * Receives custom statistics events; DefaultStatisticHandler only logs them.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
}
