/*
 * Keeps cloud configs in step across bundled sources, local storage and the server. Bundled
 * hardcoded sources are copied into local directories, configs already on disk are validated, and
 * remote fetches go through a lazily built update logic. State for each config is shared through
 * stateListener, which this class and the update logic both write to. The usual order is
 * validateLocalConfigs at startup, then checkUpdate or preloadIfConfigUnExists for network
 * fetches, and destroy at the end. As Callback and ILogic it also receives task results, creates
 * task statistics and forwards events and exceptions to the controller.
 */
package com.heytap.nearx.cloudconfig.datasource

import android.content.Context

import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.Callback
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.datasource.task.DatabaseHandleCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.FileHandleCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.LocalSourceCloudTask
import com.heytap.nearx.cloudconfig.datasource.task.LogicDispatcher
import com.heytap.nearx.cloudconfig.datasource.task.PluginFileHandlerCloudTask
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.impl.CloudConfigStateListener
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.cloudconfig.stat.TaskStat
import com.heytap.nearx.net.ICloudHttpClient

import java.util.concurrent.CopyOnWriteArrayList

/** * 数据源 * 谓语：analysis; validate */
@PublishedApi
internal
/**
 * Instances come only from create; sampleRatio defaults to 0 and is passed on to every TaskStat
 * this class builds.
 */
class DataSourceManager private constructor(
    private val controller: CloudConfigCtrl,
    private val productId: String,
    private val sampleRatio: Int = 0,
    private val dirConfig: DirConfig,
    private val matchConditions: MatchConditions
) : Callback<ConfigData>, ILogic {
    // 配置的状态监听器
    internal val stateListener: CloudConfigStateListener = CloudConfigStateListener(this, dirConfig, controller.logger)

    // 配置更新的逻辑单元
    private val configsLogic: ConfigsUpdateLogic by lazy {
        // The lazy block runs on first use of configsLogic, which happens in checkUpdate,
        // preloadIfConfigUnExists, onResult or destroy. Each !! throws there if the controller has
        // no http client, area host or retry policy component.
        val httpClient = controller.getComponent(ICloudHttpClient::class.java)!!
        // The same httpClient serves both the update logic and its CheckUpdateRequest. This
        // manager is passed as the ILogic, so stats and events from update tasks come back here.
        ConfigsUpdateLogic(dirConfig, controller.logger,
            stateListener, httpClient,
            controller.getComponent(AreaHost::class.java)!!, controller.getComponent(IRetryPolicy::class.java)!!,
            CheckUpdateRequest(httpClient, controller.logger,
                productId, matchConditions), signatureKey(), this)
    }
    // 当前适配的条件
    private var dimen = dirConfig.dimen()

    internal fun matchConditionsMap() = matchConditions.toMap()

    /**
     * Skips the write when the dimension is unchanged, so dirConfig.updateDimen runs only on a
     * real change and the local copy stays equal to dirConfig's.
     */
    internal fun changeConditions(dimen: Int) {
        if (this.dimen == dimen) return
        this.dimen = dimen
        dirConfig.updateDimen(dimen)
    }

    /**
     * Given to LocalSourceCloudTask as its trace lookup, so hardcoded loads report into the same
     * per-config trace as remote loads.
     */
    private fun trace(configId: String): ConfigTrace = stateListener.trace(configId)

    /**
     * Merges the caller's keys with configs the listener still marks as checking. For example,
     * keys [a,b] plus checking [b,c] give [a,b,b,c], and distinct() sends [a,b,c]. When both are
     * empty it returns false with no request; otherwise it returns whatever the update logic
     * returns.
     */
    fun checkUpdate(context: Context, keyList: List<String>): Boolean {
        val configList = keyList + stateListener.checkingList()
        if (configList.isEmpty()) return false
        return configsLogic.requestUpdateConfigs(context, configList.distinct())
    }

    /**
     * Hardcoded sources are copied first, so their unpacked output is already in the directories
     * when the configs on disk are validated.
     */
    internal fun validateLocalConfigs(context: Context, localConfigs: List<IHardcodeSources>,
                                      defaultConfigs: List<String>,
                                      callback: (result: List<ConfigData>, invoke: () -> Unit) -> Unit) {
        // 告知监听器配置
        stateListener.onConfigBuild(defaultConfigs)
        // 拷贝assets下的配置并回调
        val assetConfigs = copyAssetsConfigs(context, localConfigs)
        // 加载硬编码的回调
        stateListener.onHardCodeLoaded(assetConfigs)
        // 分析并验证本地配置，回调方执行后通知这些配置已加载
        validateLocalConfigs().let { configs ->
            callback(configs) { stateListener.onCacheConfigLoaded(configs); configs.forEach { config -> onResult(config) } }
        }
    }


    /**
     * Each source is handled on its own: an exception is logged and reported to the controller,
     * and the loop goes on to the next source. The returned list holds only the sources that
     * passed validation.
     */
    private fun copyAssetsConfigs(context: Context, localConfigs: List<IHardcodeSources>) =
        CopyOnWriteArrayList<ConfigData>().apply {
            localConfigs.forEach {
                try {
                    val result = LocalSourceCloudTask(dirConfig, it.sourceBytes().inputStream(), signatureKey(),
                        this@DataSourceManager::trace).execute()
                    if (result.isDataValid) {
                        // A valid result is assumed to carry updateConfig. A configType other than
                        // 1, 2 or 3 copies nothing but is still added to the list.
                        when (result.updateConfig!!.configType) {
                            // 数据库类型
                            1 -> {
                                print("Local unzip ConfigItem[${result.updateConfig?.configId}] and copy to database dir: $result",
                                    "Asset")
                                DatabaseHandleCloudTask(dirConfig, result, null).execute()
                            }
                            // 文件类型
                            2 -> {
                                print("Local unzip ConfigItem[${result.updateConfig?.configId}] and copy to file dir: $result",
                                    "Asset")
                                FileHandleCloudTask(dirConfig, result, null).execute()
                            }
                            // 压缩包类型
                            3 -> {
                                print("Local unzip ConfigItem[${result.updateConfig?.configId}] and copy to ZipFile dir: $result",
                                    "Asset")
                                PluginFileHandlerCloudTask(dirConfig, result, null).execute()
                            }
                        }
                        add(result.updateConfig!!)
                    } else {
                        // 校验失败的本地配置仅打印日志
                        print("Local ConfigItem[${result.updateConfig?.configId}] ," +
                                "$result taskName:LocalSourceCloudTask checkFileFailed",
                            "Asset")
                    }
                } catch (e: Exception) {
                    print("copy default assetConfigs failed: $e", "Asset")
                    controller.onUnexpectedException(e.message ?: "copy default assetConfigs failed: ", e)
                }
            }
        }

    private fun validateLocalConfigs(): List<ConfigData> {
        print("start checkout local configFiles and do merge when duplicated.", "DataSource")
        // If reading local configs throws, the error is reported to the controller and an empty
        // list is returned, so startup continues with no cached configs.
        val newConfigList = try {
            dirConfig.validateLocalConfigs()
        } catch (e: Exception) {
            print("checkUpdateRequest failed, reason is $e", "Request")
            controller.onUnexpectedException(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigData>()
        }
        print("refresh local configs and newConfigList is $newConfigList", "DataSource")
        return newConfigList
    }

    /** 通过预加载接口获取远程配置判断本地配置是否存在，并取回任务分发器是否存在指定配置的识别码判断是否可直接调用结束 */
    internal fun preloadIfConfigUnExists(context: Context, configId: String, networkEnable: Boolean = true) {
        // Nothing is fetched when a version above 0 is already stored or the dispatcher already
        // runs logic for this id, so repeated preloads start no duplicate requests.
        if (dirConfig.configVersion(configId) > 0
            || LogicDispatcher.getInstance().existRunningLogic(configId)) return
        // With the network off, the listener is told the load failed and no request is made.
        if (!networkEnable) {
            stateListener.onConfigLoadFailed(0, configId, -4,
                IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
            return
        }
        configsLogic.requestUpdateConfigs(context, listOf(configId))
    }

    internal fun onConfigBuild(configList: List<String>) = stateListener.onConfigBuild(configList)

    /**
     * Debuggable builds take the key from TestEnv; other builds use the fixed key below. The same
     * key goes to LocalSourceCloudTask and to the update logic.
     */
    private fun signatureKey() = if (controller.debuggable()) TestEnv.cloudConfigSignatureKey()
        else "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da"

    /**
     * Each !! assumes the server item has its code, type and version set; a missing one throws.
     * Task logs go out under the TASK tag.
     */
    override fun newStat(configItem: UpdateConfigItem): TaskStat = TaskStat.newStat(
        sampleRatio, productId, configItem.config_code!!, configItem.type!!,
        configItem.version!!, matchConditions.package_name, matchConditions.toMap(), controller, stateListener
    ) { print(it, "TASK") }

    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) =
        controller.recordCustomEvent(context, categoryId, eventId, map)

    override fun onUnexpectedException(msg: String, throwable: Throwable) = controller.onUnexpectedException(msg, throwable)

    /** 任务数据处理完成[onResult]和[onFailure]回调 */
    override fun onResult(result: ConfigData) =
        configsLogic.callConfigItemLoaded(result.configId, result.configType, result.configVersion)

    /**
     * Failures are only logged; no state changes.
     */
    override fun onFailure(t: Throwable) { print("on config Data loaded failure: $t") }

    /**
     * The controller takes the type before the id, the reverse of this method's parameters.
     */
    internal fun callOnConfigChecked(configId: String, configType: Int, version: Int) =
        controller.onConfigItemChecked(configType, configId, version)

    @Synchronized
    internal fun callOnCheckFailed() = stateListener.checkingList().forEach {
        stateListener.onConfigLoadFailed(0, it, -4,
            IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."))
    }

    /**
     * Touching configsLogic here builds it if it was never used, so the component lookups also run
     * on destroy.
     */
    internal fun destroy() {
        configsLogic.clear()
    }

    /**
     * All output goes to the controller logger at debug level under the given tag.
     */
    private fun print(obj: Any, tag: String = "DataSource") = controller.logger.d(tag, msg = obj.toString())

    companion object {

        // The only way to build an instance, since the constructor is private.
        internal fun create(controller: CloudConfigCtrl, productId: String, sampleRatio: Int = 0,
                            dirConfig: DirConfig, matchConditions: MatchConditions) =
            DataSourceManager(controller, productId, sampleRatio, dirConfig, matchConditions)

    }
}
