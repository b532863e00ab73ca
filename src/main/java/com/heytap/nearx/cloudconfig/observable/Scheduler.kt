package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Where work runs: [io] is the shared IO executor, which an app may replace with [ioExecutor].
 */
class Scheduler private constructor(private val executor: () -> Executor) {

    fun execute(runnable: Runnable) = executor().execute(runnable)

    companion object {
        @Volatile
        private var ioExecutor: ExecutorService = Executors.newCachedThreadPool()

        private val io = Scheduler { ioExecutor }

        fun io(): Scheduler = io

        fun ioExecutor(executor: ExecutorService) {
            ioExecutor = executor
        }

        fun executeIO(runnable: Runnable) = io.execute(runnable)
    }
}
