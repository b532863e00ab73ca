package com.heytap.nearx.cloudconfig.datasource.task

import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.ICloudStepTask
import com.heytap.nearx.cloudconfig.observable.Scheduler

/**
 * Runs a task now ([execute]) or on the IO scheduler ([enqueue]); [LogicDispatcher] knows it is
 * running meanwhile.
 */
open class RealExecutor<In, Out>(private val task: ICloudStepTask<In, Out>) {

    fun execute(): Out {
        val configId = task.configId()
        LogicDispatcher.getInstance().onStart(configId)
        try {
            return task.process()
        } finally {
            LogicDispatcher.getInstance().onFinish(configId)
        }
    }

    fun enqueue(callback: Callback<Out>) {
        Scheduler.executeIO {
            try {
                callback.onResult(execute())
            } catch (e: Exception) {
                callback.onFailure(e)
            }
        }
    }
}
