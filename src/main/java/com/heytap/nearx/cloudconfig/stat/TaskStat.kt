/*
 * Instances come only from newStat. A download calls setStep as it advances, calls onException on
 * failure, and then calls toMap for an event record. taskStep, isSuccess and errorMessage are the
 * shared state that toMap reads, so toMap reflects whatever calls came before it.
 */
package com.heytap.nearx.cloudconfig.stat

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.impl.CloudConfigStateListener
import kotlin.random.Random

/**
 * The progress of one download: steps 0 download, 1 verify, 2 unpack, 3 check, 4 done; negative
 * steps are failures. Each step reaches the state listener; step 4 marks the config updated.
 */
class TaskStat private constructor(
    private val sampleRatio: Int,
    private val productId: String,
    private val configId: String,
    private val configType: Int,
    private val version: Int,
    private val packageName: String,
    private val conditions: Map<String, String>,
    private val controller: CloudConfigCtrl,
    private val stateListener: CloudConfigStateListener,
    private val log: (String) -> Unit
) {
    /**
     * The setter is public, so callers may change the step without notifying the listener.
     * onException reports this value.
     */
    var taskStep: Int = 0
    /**
     * Only step 4 sets this to true, and a later setStep with another step does not clear it. Only
     * onException sets it back to false.
     */
    var isSuccess: Boolean = false
        private set
    var errorMessage: String = ""
        private set

    /**
     * path is passed on only for step 4. Negative failure steps also go to onConfigLoading.
     */
    fun setStep(step: Int, path: String = "") {
        taskStep = step
        log("config[$configId] version $version step $step")
        if (step == 4) {
            isSuccess = true
            stateListener.onConfigUpdated(configType, configId, version, path)
        } else {
            stateListener.onConfigLoading(configType, configId, step)
        }
    }

    /**
     * taskStep is left unchanged, so the record shows where the failure happened. errorMessage is
     * the throwable's toString, for example "java.io.IOException: timeout".
     */
    fun onException(e: Throwable) {
        isSuccess = false
        errorMessage = e.toString()
        log("config[$configId] failed at step $taskStep: $e")
        controller.onUnexpectedException(errorMessage, e)
    }

    /**
     * The download event, or null when the sample ratio leaves it out.
     */
    fun toMap(context: Context): Map<String, String>? {
        // nextInt(100) draws 0 to 99. With ratio 30, draws 0 to 29 keep the event, which is about
        // 30 percent. A ratio of 0 or less drops every event, and 100 or more keeps every event.
        if (Random.nextInt(100) >= sampleRatio) return null
        // The fixed keys come after conditions in the plus, so they replace any condition with the
        // same key.
        return conditions + mapOf(
            "product_id" to productId,
            "config_id" to configId,
            "config_type" to configType.toString(),
            "config_version" to version.toString(),
            "package_name" to packageName,
            "net_type" to DeviceInfo.getNetworkType(context),
            "step" to taskStep.toString(),
            "is_success" to isSuccess.toString(),
            "error_message" to errorMessage,
            "time_stamp" to System.currentTimeMillis().toString(),
            "client_version" to "2.3.7"
        )
    }

    companion object {
        /**
         * This is the only way to build a TaskStat.
         */
        internal fun newStat(
            sampleRatio: Int, productId: String, configId: String, configType: Int, version: Int,
            packageName: String, conditions: Map<String, String>, controller: CloudConfigCtrl,
            stateListener: CloudConfigStateListener, log: (String) -> Unit
        ) = TaskStat(sampleRatio, productId, configId, configType, version, packageName, conditions, controller, stateListener, log)
    }
}
