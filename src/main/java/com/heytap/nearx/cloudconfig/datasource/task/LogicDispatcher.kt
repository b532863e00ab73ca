/*
 * Counts the running tasks of each config id for the whole process: RealExecutor calls onStart and
 * onFinish around every task, and existRunningLogic reads the count.
 */
package com.heytap.nearx.cloudconfig.datasource.task

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts the tasks running for each config id.
 */
class LogicDispatcher private constructor() {
    private val running = ConcurrentHashMap<String, Int>()

    internal fun onStart(configId: String) {
        running.merge(configId, 1, Int::plus)
    }

    internal fun onFinish(configId: String) {
        // The entry is removed at the last finish, so containsKey means a count above zero; a
        // finish without a start changes nothing.
        running.computeIfPresent(configId) { _, count -> if (count > 1) count - 1 else null }
    }

    fun existRunningLogic(configId: String): Boolean = running.containsKey(configId)

    companion object {
        private val instance = LogicDispatcher()

        fun getInstance() = instance
    }
}
