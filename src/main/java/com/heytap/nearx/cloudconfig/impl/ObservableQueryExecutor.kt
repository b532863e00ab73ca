/*
 * Delivers entity query results through an observable that emits only when the config's load state
 * allows it. queryEntities registers this executor as a state observer on the config's trace and
 * returns an observable that runs the base realQuery on the io scheduler for each emission.
 * Emissions come from two places: the subscribe callback, which checks the current state, and
 * invoke, which reacts to later state changes. Both go through invokeAndSet, which emits the
 * config code and sets firedEvent. Disposing the observable unregisters the observer, and a null
 * query result is pushed to subscribers as an error.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isFailed
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnErrorSubscriber
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import com.heytap.nearx.cloudconfig.observable.Scheduler

import java.util.concurrent.atomic.AtomicBoolean

internal class ObservableQueryExecutor<T>(
    private val cloudConfig: CloudConfigCtrl,
    configCode: String
) : QueryExecutor<T>(cloudConfig, configCode), (Int) -> Unit, OnErrorSubscriber {
    /**
     * Set after the first emission. From then on, invoke emits only for success or exception
     * states.
     */
    private val firedEvent = AtomicBoolean(false)

    private val trace: ConfigTrace = cloudConfig.trace(configCode)

    private val observable: Observable<String> = Observable.create(object : OnSubscribe<String> {
        override fun call(subscriber: (String) -> Unit) {
            trace.state.also {
                when {
                    // Before init, emit only if the trace already holds a network success or
                    // failure. Any other state waits for a later change through invoke.
                    cloudConfig.isInitialized().not() -> {
                        if (it.isSuccess || it.isFailed) {
                            invokeAndSet("onConfigSubscribed, fireEvent with netResult $it")
                        } else {
                            cloudConfig.logger.v(
                                TAG,
                                "onConfigSubscribed, wait for Init ..."
                            )
                        }
                    }
                    // After init, an existing local result or a failed state emits at once. Any
                    // other state emits nothing here.
                    it.isExist || it.isFailed -> {
                        invokeAndSet("onConfigSubscribed, fireEvent user localResult ${trace.errorInfo()}")
                    }
                }
            }
        }
    }, {
        trace.unregisterObserver(this)
        cloudConfig.logger.v(TAG, "onDisposed, unregister current observable ... ")
    })

    override operator fun invoke(state: Int) {
        when {
            // Success and exception states emit every time, even after the first emission, so
            // subscribers see each change.
            state.isSuccess || trace.isException(state) -> {
                invokeAndSet("onConfigChanged, fireEvent with state: ${trace.errorInfo()}...")
            }
            cloudConfig.isInitialized() && firedEvent.get().not() -> {
                when {
                    // With fireUntilFetched set, a local-only state does not emit, so the first
                    // emission waits for success or failure.
                    state.isExist && cloudConfig.fireUntilFetched.not() -> {
                        invokeAndSet("onConfigLoaded, fireEvent for first time, state: ${trace.errorInfo()}")
                    }
                    state.isFailed -> {
                        invokeAndSet("onConfigFailed, fireEvent for first time, state: ${trace.errorInfo(true)}")
                    }
                    else -> {
                        cloudConfig.logger.v(
                            TAG,
                            "onConfigStateChanged,  need not fireEvent, state: ${trace.errorInfo()}"
                        )
                    }
                }
            }
            else -> {
                cloudConfig.logger.v(
                    TAG,
                    "onConfigStateChanged,  needn't fireEvent, state: ${trace.errorInfo()}"
                )
            }
        }
    }

    /**
     * The returned value is the mapped observable cast to R, so the caller must subscribe to
     * receive entities.
     */
    override fun <R> queryEntities(queryParams: EntityQueryParams, adapter: IDataWrapper): R? {
        trace.registerObserver(this)

        return observable.observeOn(Scheduler.io()).map {
            val result = realQuery<Any>(queryParams, adapter)
            if (result == null) {
                onError(IllegalStateException("未匹配到符合条件的数据"))
            }
            result
        } as R
    }

    /*
    * Notifies subscribers with the config code and marks the event as fired.
    * */
    private fun invokeAndSet(message: String) {
        // Each subscriber's map step runs realQuery when this emission arrives.
        observable.invoke(configCode)

        firedEvent.set(true)
        cloudConfig.logger.v(TAG, message)
    }

    override fun onError(e: Throwable) {
        observable.onError(e)
    }
}
