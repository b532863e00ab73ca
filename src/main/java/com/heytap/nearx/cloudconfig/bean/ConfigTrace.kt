package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.datasource.DirConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of one config. States: 1 local copy valid, 10 checking, 20 new version, 40 downloading,
 * 101 updated, 200 load failed, -8 deleted. While a usable local copy exists, the states 10 to 200
 * carry [LOCAL_COPY], so the copy stays visible ([isExist]) during a check and after a failure.
 */
class ConfigTrace(
    val dirConfig: DirConfig,
    val configId: String,
    var configType: Int = 0,
    var configVersion: Int = -1,
    var hardcode: Boolean = false,
    var preload: Boolean = false
) {
    var configPath: String = ""
    var currStep: Int = 0

    @Volatile
    var state: Int = 0
        private set

    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    fun registerObserver(observer: (Int) -> Unit) {
        observers.addIfAbsent(observer)
    }

    fun unregisterObserver(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun changeState(s: Int) {
        state = if (s > 0 && !s.isExist && state.isExist) s or LOCAL_COPY else s
        observers.forEach { it(state) }
    }

    /**
     * A config that is not a default one is fetched on demand, unless a check is already running.
     */
    fun needPreload(): Boolean = !preload && (state and LOCAL_COPY.inv()) !in arrayOf(10, 20, 40)

    fun isException(state: Int) = state < 0

    fun errorInfo(detail: Boolean = false): String =
        "Trace[$configId] state:$state, step:$currStep, version:$configVersion" + if (detail) ", type:$configType, path:$configPath" else ""
}

private const val LOCAL_COPY = 0x10000

val Int.isExist: Boolean
    get() = this == 1 || this == 101 || (this > 0 && this and LOCAL_COPY != 0)

val Int.isSuccess: Boolean
    get() = this == 101

val Int.isFailed: Boolean
    get() = this < 0 || (this and LOCAL_COPY.inv()) == 200
