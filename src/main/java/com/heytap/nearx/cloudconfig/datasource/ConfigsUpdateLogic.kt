/*
 * Asks the update server which of the requested config codes have newer versions, then downloads,
 * deletes or rejects each returned item and reports every outcome to stateListener. Work starts in
 * requestUpdateConfigs on an IO thread and runs through doCheckUpdate, checkResponseConfigCode,
 * loadAllUpdateSource and downloadConfig, which hands valid downloads to a file, database or
 * plugin task. Three shared collections track codes with a check in flight, codes being
 * downloaded, and network markers from the current download round. Most failures reach the
 * listener as onConfigLoadFailed with a negative code such as -2, -3, -5, -8, -11, -12 or -101.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.datasource.task.DatabaseHandleCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.FileHandleCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.NetSourceDownCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.PluginFileHandlerCloudTask
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.net.ICloudHttpClient
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps no config content itself: local versions, paths and stored state come from dirConfig, and
 * retry timing is left to iRetryPolicy.
 */
internal class ConfigsUpdateLogic(
    private val dirConfig: DirConfig,
    private val logger: Logger,
    private val stateListener: IConfigStateListener,
    private val httpClient: ICloudHttpClient,
    private val areaHost: AreaHost,
    private val iRetryPolicy: IRetryPolicy,
    private val checkUpdateRequest: CheckUpdateRequest,
    private val signatureKey: String,
    private val iLogic: ILogic
) {
    /**
     * Local cached version of a code, compared against the server's version in loadAllUpdateSource
     * to decide whether to download.
     */
    private fun configVersion(configCode: String) = dirConfig.configVersion(configCode)

    /**
     * Codes whose download has started; each is added before downloadConfig runs and removed in
     * callConfigItemLoaded.
     */
    private val loadingList = CopyOnWriteArrayList<String>()
    /**
     * Zero-length array used only as a monitor for the loadingList updates.
     */
    private val lock = ByteArray(0)
    /**
     * Codes with a check request in flight; doCheckUpdate locks on this set so that filtering and
     * adding happen as one step, and two overlapping calls cannot both request the same code.
     */
    private val isCheckingModuleList = CopyOnWriteArraySet<String?>()

    /**
     * Markers gathered during one download round: 1 when a Wi-Fi-only item is blocked or fails on
     * Wi-Fi, 0 when a download fails with network type UNKNOWN. doCheckUpdate only looks for the
     * 1.
     */
    private val networkChangeCodes = CopyOnWriteArrayList<Int>()

    /**
     * Returns true at once, because the check runs later on the IO scheduler. Empty keys are
     * dropped, so ["a", ""] checks only "a" with its local version. Without an update URL, every
     * item fails with -101 and the retry policy is told.
     */
    fun requestUpdateConfigs(context: Context, keyList: List<String>): Boolean {
        Scheduler.executeIO {
            val configList = keyList
                    .filter { it.isNotEmpty() }
                    .map { CheckUpdateConfigItem(it, configVersion(it)) }
            if (areaHost.configUpdateUrl.isNullOrEmpty()) {
                stateListener.onNetStateChanged(DeviceInfo.getNetworkType(context))
                callOnItemLoadingFailed(configList)
            } else doCheckUpdate(context, configList)
        }
        return true
    }

    /**
     * Any exception in the request or in handling the response ends at the outer catch, which
     * hands it to iLogic instead of reporting the items one by one.
     */
    private fun doCheckUpdate(context: Context, checkUpdateList: List<CheckUpdateConfigItem>) {
        try {
            val willCheckList: List<CheckUpdateConfigItem>
            synchronized(isCheckingModuleList) {
                // Codes already being checked are skipped; if all of them are, the call returns
                // without reporting anything.
                willCheckList = checkUpdateList.filter { checkItem ->
                    isCheckingModuleList.contains(checkItem.config_code).not()
                }
                if (willCheckList.isEmpty()) return
                // apply returns the code itself, so codes holds the code values while each one
                // also triggers onConfigVersionChecking.
                val codes = willCheckList.map {
                    it.config_code.apply {
                        stateListener.onConfigVersionChecking(this.toString())
                    }
                }
                isCheckingModuleList.addAll(codes)
            }
            print("will checking $willCheckList", "Request")
            val checkUpdateResponse = try {
                checkUpdateRequest.requestUpdateConfig(
                        areaHost.configUpdateUrl,
                        willCheckList,
                        dirConfig.dimen()
                )
            } finally {
                // Codes are released as soon as the request returns or throws, before the response
                // is judged. Codes from a rejected or failed response can therefore be checked
                // again right away.
                synchronized(isCheckingModuleList) {
                    isCheckingModuleList.removeAll(willCheckList.map { it.config_code })
                }
            }
            // When a requested code is missing from the response, the listener has already had
            // -11, so nothing more is done.
            if (checkResponseConfigCode(willCheckList, checkUpdateResponse).not()) {
                return
            }
            // Only 200 counts as a valid answer; any other code fails every requested item with
            // -101.
            when (checkUpdateResponse.error_code) {
                200 -> {
                    val configList = checkUpdateResponse.item_list
                    if (configList.isNullOrEmpty().not()) {
                        val maxVersion = checkUpdateResponse.product_max_version
                        // A positive product_max_version is required before items are processed;
                        // otherwise items with version 0 or below are reported as unavailable
                        // (-2).
                        if (maxVersion != null && maxVersion > 0) {
                            // Only this round's network failures decide whether to wait.
                            networkChangeCodes.clear()
                            // False if any download in the list failed; other outcomes such as
                            // deletions do not change it.
                            val isSuccess = loadAllUpdateSource(context, configList!!)
                            if (isSuccess) {
                                // The product version moves up only when every download succeeded;
                                // the network state is reset to -1 and the retry policy is told of
                                // success.
                                dirConfig.updateProductVersion(maxVersion)
                                dirConfig.setNetWorkChangeState(-1)
                                iRetryPolicy.onRetrySuccess()
                            } else {
                                //存在 网络问题的延迟下载时走这个逻辑
                                if (networkChangeCodes.contains(1)) {
                                    dirConfig.setNetWorkChangeState(
                                            1
                                    )
                                } else
                                    dirConfig.setNetWorkChangeState(
                                            0
                                    )
                                if (dirConfig.netWorkChangeState == 1) {
                                    if (dirConfig.netWorkChangeSettingState) {
                                        //等待网络恢复后再更新，不触发重试
                                    } else {
                                        //出现网络异常
                                        iRetryPolicy.onCheckUpdateFailed(
                                                System.currentTimeMillis().toString()
                                        )
                                    }
                                } else {
                                    iRetryPolicy.onCheckUpdateFailed(
                                            System.currentTimeMillis().toString()
                                    )
                                }
                            }
                            // Runs after both the success and the failure branch.
                            dirConfig.clearOtherConditionsConfig()// 清除其它条件命中产品到的路径
                        } else {
                            print("unavailable checkUpdate Request, maxVersion is 0", "Request")
                            configList?.filter { it.version!! <= 0 }?.forEach {
                                callOnItemUnavailable(it.config_code!!, it.type)
                            }
                        }
                    } else {
                        // An empty item list still fails every requested code with -101 and
                        // notifies the retry policy, yet a positive product_max_version is still
                        // stored.
                        print(
                                "config update list is empty, need not to pull new configs",
                                "Request"
                        )
                        callOnItemLoadingFailed(willCheckList)
                        checkUpdateResponse.product_max_version?.let {
                            if (it > 0) {
                                dirConfig.updateProductVersion(it)
                            }
                        }

                    }
                }
                else -> {
                    print("request failed, errorCode is ${checkUpdateResponse.error_code}. please check network , request params or server response",
                            "Request")
                    callOnItemLoadingFailed(willCheckList)
                }
            }
        } catch (e: Exception) {
            print("checkUpdateRequest failed, reason is $e", "Request")
            iLogic.onUnexpectedException(e.message ?: "", e)
        }
    }

    /**
     * Handles each item by server version. With local 3 and server 5 it downloads; 5 and 5 gives
     * -5; local 6 and server 5 gives -8 for type 3 and -5 for others. A version of -1 means
     * delete, -2 unavailable, and 0 stopped (-3). Any other negative version matches no branch and
     * is ignored.
     */
    private fun loadAllUpdateSource(
            context: Context,
            updateList: List<UpdateConfigItem>
    ): Boolean {
        var isAllSucc = true
        updateList.forEach {
            val itemVersion = it.version ?: 0
            val configCode = it.config_code!!
            val configCacheVersion = configVersion(configCode)
            when {
                itemVersion > 0 -> {
                    if (configCacheVersion == itemVersion) {
                        callOnItemExists(it)
                    } else if (configCacheVersion > itemVersion) {
                        //error: config_code is exit ,but server version < local version
                        if (it.type == 3) {
                            callOnItemDeleteAndEmergence(it, configCacheVersion)
                        } else {
                            callOnItemExists(it)
                        }
                    } else {
                        print(
                                "start download ConfigItem: $it",
                                "Down[${it.config_code}]"
                        )
                        stateListener.onConfigNewVersion(it.type!!, it.config_code!!, itemVersion)
                        // Recorded before the download starts, so callConfigItemLoaded can remove
                        // it once loading finishes.
                        synchronized(lock) { loadingList.add(it.config_code!!) }
                        // Every item is still processed after a failure; the && only keeps
                        // isAllSucc false once any download fails.
                        val isSucc = downloadConfig(context, it)
                        isAllSucc = isAllSucc && isSucc
                    }
                }

                itemVersion == -1 -> {
                    if (it.type != 3) {
                        // The file path is built from the local version, since the server sent -1.
                        // An existing file is cleared and reported through onConfigUpdated with
                        // version -1 and its path; a missing file gives -8 with version -1.
                        val file = File(dirConfig.filePath(configCode, configCacheVersion, it.type!!))
                        if (file.exists()) {
                            dirConfig.clearConfig(configCode, it.type!!, file)
                            print("start delete local ConfigItem: $file", "Clean")
                            stateListener.onConfigUpdated(
                                    it.type!!,
                                    it.config_code!!,
                                    itemVersion,
                                    file.path
                            )
                        } else {
                            print("unavailable module was found $configCode", "Clean")
                            callOnItemDeleteAndEmergence(it, itemVersion)
                        }
                    } else {
                        // Plugin items are never deleted here; they get -8 with the local version.
                        callOnItemDeleteAndEmergence(it, configCacheVersion)
                    }

                }
                itemVersion == -2 -> {
                    callOnItemUnavailable(it.config_code!!, it.type)//后台停用配置下载
                }

                itemVersion == 0 -> {
                    val errorMessage =
                            "后台已停用配置，配置项code [" + it.config_code!! + "]，请检查对应配置项是否正确！！"
                    logger.w("DataSource", errorMessage)
                    stateListener.onConfigLoadFailed(
                            it.type ?: 0,
                            it.config_code!!,
                            -3,
                            IllegalArgumentException(errorMessage)
                    )
                }
            }
        }
        return isAllSucc
    }

    /**
     * Returns false when the Wi-Fi rule blocks the download, when a task throws, or when stat ends
     * unsuccessful; each of these also reports onConfigLoadFailed.
     */
    private fun downloadConfig(
            context: Context,
            config: UpdateConfigItem
    ): Boolean {
        var isSucc = true
        val netState = DeviceInfo.getNetworkType(context)
        val stat = iLogic.newStat(config)
        val tag = "Down[${config.config_code}]"
        print("检查网络状态: 当前为「${if (config.download_under_wifi == 1) "仅Wifi下载" else "有网络均可下载"}」", tag)
        // A Wi-Fi-only item off Wi-Fi fails with step -12 without any network request and leaves
        // marker 1, so doCheckUpdate can wait for the network to change.
        if (config.download_under_wifi == 1 && netState != "WIFI") {
            networkChangeCodes.add(1)
            stat.taskStep = -12
            isSucc = false
            stateListener.onConfigLoadFailed(
                    config.type!!,
                    config.config_code!!,
                    stat.taskStep,
                    IllegalStateException("当前设备网络类型 [" + netState + "] 与下载配置项：" + config.config_code + " 设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络...")
            )
            return isSucc
        }
        try {
            // The retry count comes from the retry policy. A valid result goes to the task for its
            // type (2 file, 1 database, 3 plugin); an unknown type is only logged.
            val updateRet = NetSourceDownCloudTask(dirConfig, httpClient, stat, config, signatureKey, iRetryPolicy.getRetryTime().toInt()).execute()
            if (updateRet.isDataValid) {
                print("配置项 [${updateRet.updateConfig?.configId}]下载校验成功，文件目录为: ${updateRet.tempConfigFile}", tag)
                when (config.type) {
                    2 -> {
                        print("解压配置项[${updateRet.updateConfig?.configId}] 并存放至文件目录", tag)
                        FileHandleCloudTask(dirConfig, updateRet, stat).execute()
                    }
                    1 -> {
                        print("解压配置项[${updateRet.updateConfig?.configId}] 并存放至 数据库", tag)
                        DatabaseHandleCloudTask(dirConfig, updateRet, stat).execute()
                    }
                    3 -> {
                        print("解压配置项[${updateRet.updateConfig?.configId}] 存放至插件包目录", tag)
                        PluginFileHandlerCloudTask(dirConfig, updateRet, stat).execute()
                    }
                    else -> {
                        print("未知的配置项${updateRet.updateConfig?.configId}]，解压失败", tag)
                    }
                }
            } else {
                print("配置项 [${updateRet.updateConfig?.configId}] 下载失败...", tag)
            }
        } catch (e: Throwable) {
            stat.onException(e)
            isSucc = false
        } finally {
            // The result follows stat.isSuccess, so even without an exception the item fails here
            // when the tasks left stat unsuccessful.
            if (stat.isSuccess.not()) {
                isSucc = false
                stateListener.onConfigLoadFailed(
                        config.type!!,
                        config.config_code!!,
                        stat.taskStep,
                        IllegalStateException("下载失败异常配置项：${config.config_code}, 错误信息 ：message-> ${stat.errorMessage}")
                )
                // The network is read again after the failure: UNKNOWN adds 0, while Wi-Fi with a
                // Wi-Fi-only item adds 1, which makes doCheckUpdate wait instead of retrying when
                // netWorkChangeSettingState is set.
                val netState = DeviceInfo.getNetworkType(context)
                print("cloudConfig:[${config.config_code!!}].... 下载失败了,当前网络状态：$netState", tag)
                if (netState == "UNKNOWN") networkChangeCodes.add(0)// 无网状态是网络变化的开始
                if (netState == "WIFI" && config.download_under_wifi == 1) networkChangeCodes.add(
                        1
                )// wifi期间 边下载边网络异常，等WiFi恢复
            }
            // Sits in finally, so the stat event is recorded after success and failure alike,
            // whenever toMap returns a map.
            stat.toMap(context)?.run {
                iLogic.recordCustomEvent(context, "10010", "10011", this)
            }
        }
        return isSucc
    }

    /**
     * Reports -2, with type 0 when the server gave none.
     */
    private fun callOnItemUnavailable(config_code: String, type: Int?) {
        val errorMessage = "非法的产品id 或 配置项code [$config_code]，请检查配置后台对应配置项是否正确！！"
        logger.w("DataSource", errorMessage)
        stateListener.onConfigLoadFailed(
                type ?: 0,
                config_code,
                -2,
                IllegalArgumentException(errorMessage)
        )
    }

    /**
     * Tells the retry policy once, then fails each item with -101 and type 0, since no server type
     * is known at this stage.
     */
    private fun callOnItemLoadingFailed(checkUpdateList: List<CheckUpdateConfigItem>?) {
        iRetryPolicy.onCheckUpdateFailed(System.currentTimeMillis().toString())
        for (localConfig: CheckUpdateConfigItem in checkUpdateList!!) {
            stateListener.onConfigLoadFailed(
                    0,
                    localConfig.config_code!!,
                    -101,
                    IllegalStateException("配置项 ：${localConfig.config_code} 请求检查更新出错.....")
            )
        }
    }

    /**
     * Sends -5 when the local version already matches, or for non-plugin items is newer; nothing
     * is downloaded.
     */
    private fun callOnItemExists(updateConfigItem: UpdateConfigItem) {
        stateListener.onConfigLoadFailed(
                updateConfigItem.type!!, updateConfigItem.config_code!!,
                -5,
                IllegalArgumentException("配置项已存在。")
        )
    }

    /**
     * Sends -8; the version in the message is whichever one the caller passed, the local one or
     * -1.
     */
    private fun callOnItemDeleteAndEmergence(updateConfigItem: UpdateConfigItem, configCacheVersion: Int) {
        val errorMessage = "后台已删除停用配置，配置项code [" + updateConfigItem.config_code!! +
                "]，配置项Version [" + configCacheVersion + "]，请检查对应配置项是否正确！！"
        stateListener.onConfigLoadFailed(
                updateConfigItem.type!!, updateConfigItem.config_code!!,
                -8,
                IllegalArgumentException(errorMessage)
        )
    }

    /**
     * The contains check and the removal run under lock, so they cannot interleave with the add in
     * loadAllUpdateSource.
     */
    fun callConfigItemLoaded(configId: String, configType: Int, version: Int) {
        synchronized(lock) {
            if (loadingList.contains(configId)) {
                loadingList.remove(configId)
            }
        }
    }

    /**
     * Empties both tracking collections, so every code can be checked again.
     */
    fun clear() {
        loadingList.clear()
        isCheckingModuleList.clear()
    }

    /**
     * Debug log, tagged "DataSource" unless the caller names another tag.
     */
    private fun print(content: Any, tag: String = "DataSource") {
        logger.d(tag, content.toString())
    }

    /**
     * Every requested code must appear in the response. For a request [a, b] and a response [a], b
     * gets -11 and the result is false; only the first missing code is reported. Extra response
     * codes are allowed, and a null or empty item list passes, leaving it to the empty-list branch
     * of doCheckUpdate.
     */
    private fun checkResponseConfigCode(willCheckList: List<CheckUpdateConfigItem>, checkUpdateResponse: CheckUpdateConfigResponse): Boolean {
        val responseConfigCode = CopyOnWriteArrayList<String>()
        if (checkUpdateResponse.item_list.isNullOrEmpty().not()) {
            checkUpdateResponse.item_list!!.forEach {
                responseConfigCode.add(it.config_code!!)
            }
            for (localConfig: CheckUpdateConfigItem in willCheckList) {
                if (responseConfigCode.contains(localConfig.config_code).not()) {
                    stateListener.onConfigLoadFailed(
                            0,
                            localConfig.config_code!!,
                            -11,
                            IllegalStateException("response config_code:$responseConfigCode no match request config_code:${localConfig.config_code}," +
                                    " response data:${checkUpdateResponse.item_list}")
                    )
                    return false
                }
            }
        }
        return true
    }
}
