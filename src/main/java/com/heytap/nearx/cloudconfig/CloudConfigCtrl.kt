/*
 * Builds and runs a per-product cloud configuration controller. The nested Builder either returns
 * a live instance for the same BuildKey, after warning about conflicting settings, or constructs a
 * new one, registers its runtime components and starts init. Initialization moves off the main
 * thread, validates local and hardcoded configs through DataSourceManager, then runs a first
 * network update whose outcome sets the shared isInitialized flag. Typed config access goes
 * through ProxyManager, which calls back here for EntityAdapters, EntityConverters, parameter
 * handlers and per-id cached EntityProviders, while caller, gateway and condition-change update
 * requests funnel into innerForceUpdate, throttled by the time of the last successful update.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.heytap.common.LogLevel
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.api.DefaultStatisticHandler
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.ExceptionHandler
import com.heytap.nearx.cloudconfig.api.ICloudConfig
import com.heytap.nearx.cloudconfig.api.ICloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.IConfigStateListener
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryBuilder
import com.heytap.nearx.cloudconfig.bean.isExist
import com.heytap.nearx.cloudconfig.bean.isSuccess
import com.heytap.nearx.cloudconfig.datasource.DataSourceManager
import com.heytap.nearx.cloudconfig.datasource.DirConfig
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.cloudconfig.device.BuildKey
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.impl.EntitiesAdapterImpl
import com.heytap.nearx.cloudconfig.impl.EntityConverterImpl
import com.heytap.nearx.cloudconfig.impl.EntityDBProvider
import com.heytap.nearx.cloudconfig.impl.EntityFileProvider
import com.heytap.nearx.cloudconfig.impl.EntityPluginFileProvider
import com.heytap.nearx.cloudconfig.impl.FileServiceImpl
import com.heytap.nearx.cloudconfig.impl.FixedAreaCodeHost
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import com.heytap.nearx.cloudconfig.proxy.ProxyManager
import com.heytap.nearx.cloudconfig.receiver.NetStateChangeReceiver
import com.heytap.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.heytap.nearx.cloudconfig.retry.IRetryPolicy
import com.heytap.nearx.cloudconfig.stat.Const
import com.heytap.nearx.cloudconfig.stat.TrackExceptionState
import com.heytap.nearx.cloudconfig.util.LogUtils
import com.heytap.nearx.cloudconfig.util.ProcessProperties
import com.heytap.nearx.cloudconfig.util.getStorageContext
import com.heytap.nearx.cloudconfig.util.isMainThread
import com.heytap.nearx.net.ICloudHttpClient
import com.heytap.nearx.net.INetworkCallback
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Only Builder.build calls this constructor, and it registers components before calling init().
 * That order is needed because cloudInit reads AreaHost, IRetryPolicy and INetworkCallback from
 * runtimeComponents. The class implements both the controller and the config-facing interfaces, so
 * ProxyManager and DataSourceManager receive this object as their callback target.
 */
class CloudConfigCtrl private constructor(
    val context: Context,
    private val apiEnv: Env,
    val logger: Logger,
    statisticRatio: Int,
    private val providerFactory: EntityProvider.Factory<*>,
    private val entityConverterFactory: EntityConverter.Factory,
    private val adapterFactories: MutableList<EntityAdapter.Factory>,
    private val localConfigs: MutableList<IHardcodeSources>,
    private val defaultConfigs: List<Class<*>>,
    private val productId: String,
    configRootDir: String,
    private val matchConditions: MatchConditions,
    val fireUntilFetched: Boolean = false,
    private val networkChangeUpdateSwitch: Boolean = false,
    processName: String
) : ICloudConfigCtrl, ICloudConfig {
    /**
     * Fixed chain searched by nextEntityConverter, separate from the entityConverterFactory given
     * to the constructor. It holds a single CoreEntity factory, so entityConverter either returns
     * what that factory makes or throws.
     */
    private val converterFactories: List<EntityConverter.ConverterFactory> =
        listOf(EntityConverterImpl.CoreEntityFactory)

    /**
     * Receives this controller before construction finishes. Its fileService is the one
     * newEntityProvider registers each new provider with.
     */
    private val proxyManager: ProxyManager = ProxyManager(this)
    /**
     * Type-keyed registry behind regComponent and getComponent. A lookup for a type never
     * registered yields null, and callers use ?. so the step is skipped.
     */
    private val runtimeComponents = NearXServiceManager()

    /**
     * Holds one EntityProvider per config id. newEntityProvider fills it, onConfigItemChecked
     * replaces entries whose provider class does not fit the reported type, and destroy clears it.
     */
    private val configsCache = ConcurrentHashMap<String, EntityProvider<*>>()
    /**
     * Wall-clock time of the last successful innerForceUpdate. It stays zero until then, so the
     * first interval checks pass; both throttles compare against it.
     */
    private var lastCheckUpdateTime: Long = 0

    /**
     * Built from constructor arguments before the init block runs. Kotlin initializes properties
     * in declaration order, so it must stay above that block, which hands it to DataSourceManager;
     * matchConditions goes in as its string form.
     */
    private val dirConfig =
        DirConfig(
            context,
            apiEnv,
            productId,
            configRootDir,
            matchConditions.toString(),
            logger,
            networkChangeUpdateSwitch,
            processName
        )

    private val dataSourceManager: DataSourceManager
    /**
     * Set only when networkChangeUpdateSwitch is on and cloudInit has registered it. destroy
     * unregisters it and resets it to null.
     */
    private var mNetStateChangeReceiver: NetStateChangeReceiver? = null
    /**
     * Stays false until the first startup update finishes, or until right after local validation
     * when fireUntilFetched is off. newEntityProvider and preloadIfConfigUnExists skip preloading
     * while it is false.
     */
    private val isInitialized = AtomicBoolean(false)

    init {
        // Receives this controller, the sampling ratio and the same dirConfig and matchConditions,
        // so the data layer and the controller share one directory layout and one condition set.
        dataSourceManager =
            DataSourceManager.create(
                this,
                productId,
                statisticRatio,
                dirConfig,
                matchConditions
            )
    }

    /**
     * Called once by Builder.build on a fresh instance. On the main thread, cloudInit is posted to
     * Scheduler's IO executor so startup work does not run there. On any other thread it runs
     * synchronously before build returns.
     */
    private fun init() {
        if (isMainThread()) {
            Scheduler.executeIO(object : Runnable {
                override fun run() {
                    LogUtils.d("CloudConfigCtrl", " running Main Thread")
                    cloudInit()
                }
            })
        } else {
            LogUtils.d("CloudConfigCtrl", "running IO Thread")
            cloudInit()
        }
    }

    /**
     * Order matters here. AreaHost is attached first, then the optional connectivity receiver, the
     * exception collector and the retry policy, and only then are local configs validated. The
     * first network update happens inside the validation callback, after stateListener.invoke()
     * has run.
     */
    private fun cloudInit() {
        getComponent(AreaHost::class.java)?.onAttach(this)

        // Active only after setNetWorkChangeUpdate() on the Builder. The receiver is registered
        // with a broadcast permission, so only senders holding it reach the receiver, and the null
        // handler makes onReceive run on the main thread.
        if (networkChangeUpdateSwitch) {
            val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            mNetStateChangeReceiver = NetStateChangeReceiver(this, dirConfig)
            context.registerReceiver(
                mNetStateChangeReceiver, intentFilter, "android.permission.CHANGE_NETWORK_STATE",
                null
            )
        }

        TrackExceptionState.registerExceptionCollector(context, "2.3.7")
        // The retry policy gets the flattened match-conditions map, the same map getStatisticMap
        // returns.
        getComponent(IRetryPolicy::class.java)?.attach(
            this, context,
            matchConditions.toMap()
        )
        // Default config classes are reduced to config ids, taken as the first element of
        // ProxyManager's config info, before validation.
        val preConfigs = defaultConfigs.map { innerConfigInfo(it).first }
        // The lambda's first argument is unused. Its second is invoked after the flag step below,
        // so anything it triggers sees isInitialized already true unless fireUntilFetched is set.
        dataSourceManager.validateLocalConfigs(
            context, localConfigs,
            preConfigs
        ) { _, stateListener ->

            if (!fireUntilFetched) {
                // Without fireUntilFetched, the instance counts as initialized before the network
                // result is known.
                isInitialized.set(true)
            }

            stateListener.invoke()

            // When offline, or when no INetworkCallback is registered, the fetch is skipped and
            // failure is reported right away.
            if (isNetworkAvailable()) {
                // Calls innerForceUpdate directly, bypassing both interval throttles. A success
                // also starts the throttle window by setting lastCheckUpdateTime.
                val forceUpdate = innerForceUpdate()

                // with fireUntilFetched the flag is only set once the fetch is done
                isInitialized.compareAndSet(false, true)

                // print here is the private helper below, which writes to logger.d with the
                // CloudConfig tag rather than to standard output.
                print("on ConfigInstance initialized , net checkUpdating ${if (forceUpdate) "success" else "failed"}, and fireUntilFetched[$fireUntilFetched]\n")
                // Both a false update result and the offline branch end in callOnCheckFailed, so
                // listeners get one failure signal either way.
                if (!forceUpdate) {
                    dataSourceManager.callOnCheckFailed()
                }
            } else {
                // with fireUntilFetched the flag is only set once the fetch is done
                isInitialized.compareAndSet(false, true)

                dataSourceManager.callOnCheckFailed()
            }
        }
    }

    /**
     * Pairs the product id with the version dirConfig currently holds; notifyProductUpdated
     * compares against the same number.
     */
    override fun productVersion(): Pair<String, Int> {
        return Pair(productId, dirConfig.productVersion())
    }

    /**
     * Synchronized on this instance, so concurrent gateway notifications run one at a time.
     * Example: with local version 5, a notified version of 5 or 4 does nothing. A notified 6
     * forces an update, provided the network is up and more than 90 000 ms have passed since the
     * last successful update.
     */
    @Synchronized
    override fun notifyProductUpdated(version: Int) {
        print("notify Update :productId $productId, new version $version")

        if (!isNetworkAvailable()) return
        if (!isMinGatewayRequestInterval()) return

        if (version > dirConfig.productVersion()) {
            innerForceUpdate()
        }
    }

    /**
     * Pushes the new dimension to DataSourceManager first, then runs the throttled
     * checkUpdate(false). Within 120 000 ms of the last success, the conditions change but no
     * fetch follows.
     */
    @Synchronized
    override fun notifyConditionDimenChanged(dimen: Int) {
        dataSourceManager.changeConditions(dimen)

        checkUpdate()
    }

    /**
     * Returns true when more than MIN_REQUEST_INTERVAL_GATEWAY (90 000 ms) has passed since
     * lastCheckUpdateTime; otherwise it logs a warning and returns false. Example: last success at
     * 1 000 000, call at 1 080 000, elapsed 80 000, which is not above 90 000, so false.
     */
    private fun isMinGatewayRequestInterval(): Boolean {
        return if (System.currentTimeMillis() - lastCheckUpdateTime > MIN_REQUEST_INTERVAL_GATEWAY) {
            true
        } else {
            error(
                "you has already requested in last 90 seconds [Gateway version checker] form Gateway",
                "Update($productId)"
            )
            false
        }
    }

    /**
     * Same test against MIN_UPDATE_INTERVAL (120 000 ms), but bypass = true returns true whatever
     * the elapsed time. The warning is written only on the false path.
     */
    private fun isMinCheckUpdateInterval(bypass: Boolean): Boolean {
        if (System.currentTimeMillis() - lastCheckUpdateTime > MIN_UPDATE_INTERVAL || bypass) {
            return true
        }
        error(
            "you has already requested in last 90 seconds [Gateway version checker] from CheckUpdate",
            "Update($productId)"
        )
        return false
    }

    internal fun isInitialized() = isInitialized.get()

    override fun debuggable() = apiEnv.isDebug()

    /**
     * Components registered before init() are the ones cloudInit attaches. mergeInstance never
     * calls this, so a reused instance keeps the components from its first build.
     */
    override fun <T> regComponent(clazz: Class<T>, impl: T) {
        runtimeComponents.registerService(clazz, impl)
    }

    override fun <T> getComponent(clazz: Class<T>): T? {
        return runtimeComponents.getService(clazz)
    }

    /**
     * Delegates to ProxyManager without registering a config id, unlike the three-argument
     * overload below.
     */
    override fun <T> create(service: Class<T>): T = proxyManager.newProxy(service)

    fun from(configCode: String): QueryBuilder {
        return QueryBuilder.from(this, configCode)
    }

    /**
     * An empty configId is logged as an error, but a proxy is still returned, built with the empty
     * id and no registration. A non-empty id is registered with ProxyManager before the proxy is
     * made.
     */
    fun <T> create(service: Class<T>, configId: String, configType: Int = 0): T {
        if (configId.isNotEmpty()) {
            proxyManager.registerConfigInfo(service, configId, configType)
        } else logger.e(
            "Create",
            "create方法中配置项config_code 参数没有设置，请检查设置..."
        )
        return proxyManager.newProxy(service, configId, configType)
    }

    @Deprecated(
        " use create(FileService::class.java)",
        replaceWith = ReplaceWith(" use create(FileService::class.java), this method will be remove on 2.4.0"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Returns the same FileServiceImpl that newEntityProvider registers providers with.
     */
    override fun fileService(): FileServiceImpl = proxyManager.fileService

    override fun conditions() = dataSourceManager.matchConditionsMap()

    /**
     * Short-circuit order: when offline it returns false before the throttle is checked, so no
     * warning is logged. bypass skips only the interval check, never the network check. A failed
     * update leaves lastCheckUpdateTime unchanged, so a retry is not throttled.
     */
    internal fun checkUpdate(bypass: Boolean): Boolean {
        return isNetworkAvailable() && isMinCheckUpdateInterval(bypass) && innerForceUpdate()
    }

    /**
     * This public path always honours the 120 000 ms throttle.
     */
    override fun checkUpdate(): Boolean {
        return checkUpdate(false)
    }

    fun getStatisticMap() = matchConditions.toMap()

    fun regionCode() = matchConditions.getRegionCode()

    /**
     * Every update request in this class ends here, and the default keyList is a new empty list on
     * each call. Only a true result moves lastCheckUpdateTime forward.
     */
    private fun innerForceUpdate(
        keyList: List<String> = CopyOnWriteArrayList<String>()
    ): Boolean {
        val forceUpdate = dataSourceManager.checkUpdate(context, keyList)
        if (forceUpdate) lastCheckUpdateTime = System.currentTimeMillis()
        return forceUpdate
    }

    /**
     * Returns the cached provider unless create is true or no provider exists for configId.
     * Otherwise it builds one through providerFactory, wires it to its ConfigTrace and overwrites
     * the cache entry. Example: onConfigItemChecked(2, id, v) with an EntityDBProvider cached
     * calls this with create = true, so the new provider replaces the old one.
     */
    internal fun newEntityProvider(
        configId: String, configType: Int,
        create: Boolean = false
    ): EntityProvider<*>? {
        if (create || !configsCache.containsKey(configId)) {
            val configTrace = trace(configId)
            // A type already on the trace wins; the argument fills it only while the trace still
            // holds 0.
            if (configTrace.configType == 0) {
                configTrace.configType = configType
            }

            // Preloads only after startup has finished and when the trace asks for it;
            // preloadIfConfigUnExists repeats the initialization check.
            if (isInitialized.get() && configTrace.needPreload()) {
                preloadIfConfigUnExists(configId)
            }

            val provider = providerFactory.newEntityProvider(context, configTrace)
            // The Int argument is ignored. The provider is told the trace's current id, version
            // and path only when its state passes isExist or isSuccess, so other state changes do
            // not reach it.
            val observer = { _: Int ->
                if (configTrace.state.isExist || configTrace.state.isSuccess) {
                    provider.onConfigChanged(
                        configTrace.configId,
                        configTrace.configVersion,
                        configTrace.configPath
                    )
                }
            }

            // Once registered on the trace, this observer runs on every state change of this
            // config id.
            configTrace.registerObserver(observer)
            proxyManager.fileService.watch(provider)
            // Stored after wiring, so a provider visible in the cache already has its observer and
            // its file watch.
            configsCache[configId] = provider
            return provider
        }

        return configsCache[configId]
    }

    /**
     * Uses the constructor's entityConverterFactory, not the converterFactories chain that
     * entityConverter searches. It may return null.
     */
    internal fun <T> newEntityConverter(
        type: Type, annotations: Array<Annotation>
    ): EntityConverter<CoreEntity, T>? {
        return entityConverterFactory.entityConverter(type, annotations, this)
    }

    internal fun <H : Any?> parseParamsHandler(
        method: Method, p: Int, paramType: Type,
        annotations: Array<out Annotation>, annotation: Annotation
    ): ParameterHandler<H>? =
        proxyManager.parseParamsHandler<H>(method, p, paramType, annotations, annotation)

    fun registerAnnotationParser(annotationParser: AnnotationParser) {
        proxyManager.registerAnnotationParser(annotationParser)
    }

    /**
     * Keeps each factory once. An index at or beyond the end appends, and a negative index is
     * clamped to 0. Example: with two factories, index 5 appends as third, and index -3 inserts at
     * the front, ahead of EntitiesAdapterImpl.FACTORY. The list is the Builder's own object, so
     * that Builder sees the change too.
     */
    fun appendEntityAdapter(
        index: Int,
        entityAdapterFactory: EntityAdapter.Factory
    ) {
        // a factory that is already registered is ignored
        if (adapterFactories.contains(entityAdapterFactory)) return

        if (index >= adapterFactories.size)
            adapterFactories.add(entityAdapterFactory)
        else adapterFactories.add(max(0, index), entityAdapterFactory)
    }

    fun <In, Out> entityConverter(
        inType: Type,
        outType: Type
    ): EntityConverter<In, Out>? {
        return nextEntityConverter(null, inType, outType)
    }

    /**
     * Tries the factories after skipPast, in list order, and returns the first non-null converter.
     * With a null or unlisted skipPast, indexOf gives -1, so the search starts at 0. If nothing
     * matches, it throws IllegalArgumentException naming the skipped and tried factory classes.
     */
    private fun <In, Out> nextEntityConverter(
        skipPast: EntityConverter.ConverterFactory? = null,
        inType: Type,
        outType: Type
    ): EntityConverter<In, Out>? {

        val start = converterFactories.indexOf(skipPast) + 1
        (start until converterFactories.size).forEach { i ->
            val converter = converterFactories[i].createConverter<In, Out>(this, inType, outType)
            if (null != converter) {
                return converter
            }
        }

        val builder =
            StringBuilder("Could not locate converter from ").append(inType).append(" to ")
                .append(outType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (index in 0 until start) {
                builder.append("\n   * ").append(converterFactories[index].javaClass.name)
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        (start until converterFactories.size).forEach { i ->
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
        }
        throw IllegalArgumentException(builder.toString())
    }

    /**
     * Always searches the whole adapter list from the start, so the first factory that handles
     * returnType wins.
     */
    fun entityAdapter(returnType: Type, annotations: Array<Annotation>): EntityAdapter<*, *> {
        return nextEntityAdapter(null, returnType, annotations)
    }

    /**
     * Trace for one config id, read from the DataSourceManager's state listener; newEntityProvider
     * reads it and may set configType on it.
     */
    fun trace(configId: String): ConfigTrace {
        return dataSourceManager.stateListener.trace(configId)
    }

    fun configStateListener(): IConfigStateListener {
        return dataSourceManager.stateListener
    }

    /**
     * Returns false when no INetworkCallback is registered. build always registers one, defaulting
     * to INetworkCallback.DEFAULT.
     */
    fun isNetworkAvailable(): Boolean {
        val networkCallback = getComponent(INetworkCallback::class.java)
        return networkCallback?.isNetworkAvailable() ?: false
    }

    /**
     * Same search as nextEntityConverter, over adapterFactories. Null arguments are rejected by
     * require with IllegalArgumentException. Because addAdapterFactory inserts before
     * EntitiesAdapterImpl.FACTORY, that factory is tried after them unless appendEntityAdapter
     * appended after it.
     */
    private fun nextEntityAdapter(
        skipPast: EntityAdapter.Factory?, returnType: Type?, annotations: Array<Annotation>?
    ): EntityAdapter<*, *> {
        require(returnType != null) { "returnType == null" }
        require(annotations != null) { "annotations == null" }

        val start = adapterFactories.indexOf(skipPast) + 1
        for (i in start until adapterFactories.size) {
            val adapter = adapterFactories[i].get(returnType, annotations, this)
            if (adapter != null) {
                return adapter
            }
        }

        val builder =
            StringBuilder("Could not locate call adapter for ").append(returnType).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            for (i in 0 until start) {
                builder.append("\n   * ").append(adapterFactories[i].javaClass.name)
            }
            builder.append('\n')
        }

        builder.append("  Tried:")
        for (i in start until adapterFactories.size) {
            builder.append("\n   * ").append(adapterFactories[i].javaClass.name)
        }

        throw IllegalArgumentException(builder.toString())
    }

    /**
     * A null parser or ConfigParser.DEFAULT is ignored, so only a custom parser gets registered
     * for the given classes.
     */
    fun registerConfigParser(configParser: ConfigParser? = null, vararg clazz: Class<*>) {
        if (configParser != null && configParser != ConfigParser.DEFAULT) {
            proxyManager.registerConfigParser(configParser, apiEnv, logger, *clazz)
        }
    }

    /**
     * Adds to the localConfigs list shared with the Builder and returns this for chaining.
     */
    fun appendHardcodeSource(iSource: IHardcodeSources): CloudConfigCtrl {
        localConfigs.add(iSource)
        return this
    }

    @Deprecated(
        " use registerConfigParser",
        replaceWith = ReplaceWith(
            " use registerConfigParser",
            imports = arrayOf()
        ),
        level = DeprecationLevel.WARNING
    )
    fun registerModuleParser(configParser: ConfigParser? = null, vararg clazz: Class<*>) {
        registerConfigParser(configParser, *clazz)
    }

    /**
     * Returns ProxyManager's config info for a service; callers in this class take first as the
     * config id.
     */
    fun innerConfigInfo(service: Class<*>) = proxyManager.configInfo(service)

    @Deprecated(
        "this api will not support anymore",
        replaceWith = ReplaceWith(
            "this api will not support anymore",
            imports = arrayOf()
        )
    )
    /**
     * Returns false when no provider is cached for the service's config id.
     */
    fun isModuleInitialized(service: Class<*>): Boolean {
        return configsCache[innerConfigInfo(service).first]?.hasInit()
            ?: false
    }

    /**
     * Makes the cached provider match the type the network reported: 1 needs EntityDBProvider, 2
     * EntityFileProvider, 3 EntityPluginFileProvider. A missing entry is null and fails the
     * is-check, so a provider is created; any other type is only logged.
     */
    override fun onConfigItemChecked(configType: Int, configId: String, configVersion: Int) {
        print(
            "onConfigChecked: NetWork configType:${configType}, configId:${configId}, version:${configVersion}",
            "ConfigState"
        )

        when (configType) {
            1 -> {
                if (configsCache[configId] !is EntityDBProvider) {
                    newEntityProvider(configId, 1, true)
                }
            }
            2 -> {
                if (configsCache[configId] !is EntityFileProvider) {
                    newEntityProvider(configId, 2, true)
                }
            }
            3 -> {
                if (configsCache[configId] !is EntityPluginFileProvider) {
                    newEntityProvider(configId, 3, true)
                }
            }
            else -> {
                print(
                    "NewWork excation configType：${configType}," +
                            "configId:${configId},version:${configVersion}", "ConfigCheck"
                )
            }
        }
    }

    /**
     * Does nothing before initialization. Afterwards, DataSourceManager receives the current
     * network availability with the request.
     */
    internal fun preloadIfConfigUnExists(configId: String) {
        if (!isInitialized.get()) return
        dataSourceManager.preloadIfConfigUnExists(
            context, configId,
            isNetworkAvailable()
        )
    }

    /**
     * mergeInstance calls this when reusing a cached instance. A null or empty array does nothing;
     * otherwise the classes' config ids go to DataSourceManager and a throttled checkUpdate
     * follows.
     */
    private fun appendDefaultConfigs(configs: Array<out Class<*>>?) {
        if (configs.isNullOrEmpty()) return

        val destination = configs.map { innerConfigInfo(it).first }
        dataSourceManager.onConfigBuild(destination)

        checkUpdate()
    }

    /**
     * Forwards to the registered StatisticHandler with a fixed numeric id. build always registers
     * one, falling back to DefaultStatisticHandler.
     */
    override fun recordCustomEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        getComponent(StatisticHandler::class.java)?.recordCustomEvent(
            context, 20246, categoryId, eventId,
            map
        )
    }

    /**
     * The exception is dropped when no ExceptionHandler was set on the Builder, since build
     * registers one only when provided.
     */
    override fun onUnexpectedException(msg: String, throwable: Throwable) {
        getComponent(ExceptionHandler::class.java)?.onUnexpectedException(msg, throwable)
    }

    /**
     * Debug-level output through logger.d; it shadows Kotlin's print inside this class.
     */
    private fun print(message: Any, tag: String? = "CloudConfig") {
        logger.d(tag.toString(), message.toString())
    }

    /**
     * Despite its name, this writes at warning level through logger.w.
     */
    private fun error(message: Any, tag: String? = "CloudConfig") {
        logger.w(tag.toString(), message.toString())
    }

    private fun error(errorMsg: String) {
        error(errorMsg, "CloudConfig")
    }

    /**
     * Removes each ccMap entry whose reference points to this instance by identity. It then clears
     * providers and proxies, tears down the data source manager and unregisters the receiver if
     * cloudInit registered one.
     */
    override fun destroy() {
        // A later build with the same key makes a new instance instead of returning this one.
        ccMap.values.removeIf { it.get() === this }
        configsCache.clear()
        proxyManager.clear()
        dataSourceManager.destroy()

        if (mNetStateChangeReceiver != null) {
            context.unregisterReceiver(mNetStateChangeReceiver)
        }
        mNetStateChangeReceiver = null
    }

    /**
     * Collects settings for build, and each setter returns this. productId and executorService
     * write process-wide state (Const.PRODUCTD, Scheduler) as soon as they are called, even if
     * build never runs.
     */
    class Builder {
        private var apiEnv: Env = Env.RELEASE
        private var logLevel: LogLevel = LogLevel.LEVEL_ERROR

        private var logHooker: Logger.ILogHook? = null
        private var areaHost: AreaHost? = null
        private var areaCode: AreaCode = AreaCode.CN

        // file data  related
        private var productId: String = ""
        private var configDir = ""
        private var assetConfigs: Array<out String>? = null
        /**
         * CopyOnWriteArrayList that becomes the controller's localConfigs; hardcodeConfigs and the
         * asset wrappers in build add to it.
         */
        private var localConfigs: MutableList<IHardcodeSources> = CopyOnWriteArrayList()

        // module info
        private var defaultModule: Array<out Class<*>>? = null

        // components
        private var exceptionHandler: ExceptionHandler? = null
        private var statisticHandler: StatisticHandler? = null
        /**
         * Kept within 1..100 by statisticHandler and passed on to DataSourceManager.
         */
        private var statisticRatio: Int = 100

        private var configParser = ConfigParser.DEFAULT
        private var dataProviderFactory: EntityProvider.Factory<*> = EntityProvider.DEFALUT
        private var entityConverterFactory: EntityConverter.Factory = EntityConverterImpl.DEFAULT

        private var fireUntilFetched: Boolean = false

        /**
         * Starts with EntitiesAdapterImpl.FACTORY, which addAdapterFactory keeps last. This list
         * object itself becomes the controller's adapterFactories.
         */
        private var entityAdaptFactories: MutableList<EntityAdapter.Factory> =
            CopyOnWriteArrayList<EntityAdapter.Factory>().apply {
                add(EntitiesAdapterImpl.FACTORY)
            }

        private var apkBuildInfo = ApkBuildInfo()
        private var httpClient: ICloudHttpClient = ICloudHttpClient.DEFAULT
        private var networkCallback: INetworkCallback = INetworkCallback.DEFAULT
        private var mIRetryPolicy: IRetryPolicy? = null
        /**
         * Empty means buildCustomParams asks ProcessProperties for the process name, but the raw
         * value, possibly empty, still goes to the constructor for DirConfig.
         */
        private var mProcessName: String = ""

        private var networkChangeUpdateSwitch = false

        /**
         * A debug env raises logLevel to LEVEL_VERBOSE. A later logLevel call overrides that,
         * while an earlier one is overwritten.
         */
        fun apiEnv(env: Env): Builder {
            apiEnv = env
            if (env.isDebug()) {
                logLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun logLevel(level: LogLevel): Builder {
            logLevel = level
            return this
        }

        fun logHook(hook: Logger.ILogHook): Builder {
            logHooker = hook
            return this
        }

        /**
         * your product id for cloud config server
         */
        fun productId(productId: String): Builder {
            // Writes a process-wide value in Const immediately, before build.
            Const.PRODUCTD = productId
            this.productId = productId
            return this
        }

        /**
         * default dir for cloud config, usually a safe dictory that your app allowed to use
         */
        fun configDir(dir: String): Builder {
            this.configDir = dir
            return this
        }

        /**
         * local configs in your assets
         *
         * @param localConfigs asset file names, loaded as hardcode sources
         * @see build
         */
        fun localAssetConfigs(vararg localConfigs: String): Builder {
            // Stores names only; build wraps them as hardcode sources that open the asset each
            // time sourceBytes is called.
            this.assetConfigs = localConfigs
            return this
        }

        /**
         * local configs defined by yourself
         *
         * @param configs your declare configs
         * @see build
         * @see IHardcodeSources
         * @see CloudConfigCtrl.appendHardcodeSource
         */
        fun hardcodeConfigs(vararg configs: IHardcodeSources): Builder {
            this.localConfigs.addAll(configs)
            return this
        }

        fun areaCode(areaCode: AreaCode): Builder {
            this.areaCode = areaCode
            return this
        }

        fun areaHost(areaHost: AreaHost): Builder {
            this.areaHost = areaHost
            return this
        }

        fun configUpdateUrl(url: String): Builder {
            // Replaces any areaHost set earlier, so whichever of areaHost and configUpdateUrl is
            // called last wins.
            this.areaHost = FixedAreaCodeHost(url)
            return this
        }

        /**
         * mark the instance initialized only after the first network fetch
         */
        fun fireUntilFetched(): Builder {
            fireUntilFetched = true
            return this
        }

        /**
         * setBuildInfo
         * * region, channel id and build number of the apk
         * * adg: only the last four digits are used
         */
        fun setBuildInfo(params: ApkBuildInfo): Builder {
            // build uses this both for the BuildKey that selects a cached instance and for the
            // MatchConditions of a new one.
            this.apkBuildInfo = params
            return this
        }

        fun setProcessName(processName: String): Builder {
            mProcessName = processName
            return this
        }

        fun defaultConfigs(vararg clazz: Class<*>): Builder {
            this.defaultModule = clazz
            return this
        }

        /**
         * Replaces any earlier default classes. A null parser keeps the parser set before.
         */
        fun defaultConfigs(configParser: ConfigParser?, vararg clazz: Class<*>): Builder {
            this.defaultModule = clazz

            if (configParser != null) {
                this.configParser = configParser
            }
            return this
        }

        fun entityProviderFactory(factory: EntityProvider.Factory<*>): Builder {
            this.dataProviderFactory = factory
            return this
        }

        fun convertFactory(factory: EntityConverter.Factory): Builder {
            this.entityConverterFactory = factory
            return this
        }

        /**
         * Inserts at size - 1. Starting from [FACTORY], adding A then B yields [A, B, FACTORY], so
         * added factories keep their call order.
         */
        fun addAdapterFactory(factory: EntityAdapter.Factory): Builder {
            // Ahead of EntitiesAdapterImpl.FACTORY, which takes every return type.
            this.entityAdaptFactories.add(entityAdaptFactories.size - 1, factory)
            return this
        }

        /**
         * default ICloudHttpClient.DEFAULT
         *
         * @see ICloudHttpClient
         */
        fun setHttpClient(client: ICloudHttpClient): Builder {
            this.httpClient = client
            return this
        }

        fun exceptionHandler(exceptionHandler: ExceptionHandler): Builder {
            this.exceptionHandler = exceptionHandler
            return this
        }

        /**
         * falls back to DefaultStatisticHandler when not set; sampleRatio is kept within 1..100
         *
         * @see DefaultStatisticHandler
         */
        @JvmOverloads
        fun statisticHandler(statisticHandler: StatisticHandler, sampleRatio: Int = 100): Builder {
            this.statisticHandler = statisticHandler
            // Example: a sampleRatio of 0 becomes 1, 150 becomes 100, and 40 stays 40.
            this.statisticRatio = Math.min(Math.max(1, sampleRatio), 100)
            return this
        }

        /**
         * default INetworkCallback.DEFAULT
         * networkCallback for network availability checks
         */
        fun networkCallback(networkCallback: INetworkCallback): Builder {
            this.networkCallback = networkCallback
            return this
        }

        /**
         * default [Scheduler.ioExecutor]
         */
        fun executorService(executorService: ExecutorService): Builder {
            // Swaps Scheduler's IO executor immediately and globally, including the one init()
            // posts to from the main thread.
            Scheduler.ioExecutor(executorService)
            return this
        }

        fun setRetryPolicy(iRetryPolicy: IRetryPolicy): Builder {
            this.mIRetryPolicy = iRetryPolicy
            return this
        }

        fun setNetWorkChangeUpdate(): Builder {
            // Makes cloudInit register the connectivity receiver, and the switch is also passed to
            // DirConfig.
            networkChangeUpdateSwitch = true

            return this
        }

        /**
         * The process name comes from setProcessName, else ProcessProperties, else empty. The
         * region is trimmed and upper-cased, so " cn " becomes "CN". adg keeps its last four
         * decimal digits, so 1234567 becomes 4567.
         */
        private fun buildCustomParams(buildInfo: ApkBuildInfo, context: Context): MatchConditions {
            val deviceInfo = DeviceInfo(context)
            val processName = if (mProcessName.isNotEmpty()) mProcessName else
                ProcessProperties.getProcessName(context) ?: ""
            val pkgName = deviceInfo.packageName
            val appVersion = deviceInfo.versionCode
            val osVersion = deviceInfo.romVersion
            val region: String = buildInfo.region.trim().toUpperCase()
            val channelId = buildInfo.channelId
            val buildNo = buildInfo.buildNo
            val delayAdg: Int = buildInfo.adg % 10000

            val customParams = buildInfo.customParams.toMutableMap()

            return MatchConditions(
                processName = processName,
                region = region,
                pkgName = pkgName,
                appVersion = appVersion,
                buildNo = buildNo,
                stage = channelId,
                osDesc = osVersion,
                delayAdg = delayAdg,
                customParams = customParams
            )
        }

        /**
         * Order: validate productId, pick a default AreaHost, wrap assets and set up logging. Then
         * it returns a live cached instance, or constructs one, caches it weakly, registers
         * components and only then calls init().
         */
        fun build(context: Context): CloudConfigCtrl {
            // A blank id, empty or whitespace, fails here, though values the setters wrote
            // globally are already in place.
            if (productId.isBlank()) throw IllegalArgumentException("ensure you have set correct product id before use configs!")

            if (areaHost == null) {
                // A debug env uses that env's fixed test URL; otherwise areaCode, CN unless set,
                // supplies the host.
                areaHost = if (apiEnv.isDebug())
                    FixedAreaCodeHost(apiEnv.testUpdateUrl())
                else areaCode.areaHost()
            }

            // wrap asset configs as hardcode sources
            assetConfigs?.let {
                localConfigs.addAll(it.map {
                    // The stream is opened and read on each sourceBytes call, not at build time,
                    // so a missing asset throws only then.
                    object : IHardcodeSources {
                        override fun sourceBytes(): ByteArray {
                            val applicationContext = context.applicationContext
                            val inputStream = applicationContext.assets.open(it)
                            val bytes = inputStream.readBytes()
                            inputStream.close()
                            return bytes
                        }
                    }
                })
            }

            val logger = Logger(logLevel, "NearX.CloudConfig($productId)")
            logHooker?.let { logger.setLogHook(it) }

            // LogUtils now routes through this new logger, also when a cached instance is returned
            // below.
            LogUtils.attach(logger)

            // Builders whose apkBuildInfo yields an equal BuildKey for this product id share one
            // instance.
            val key = apkBuildInfo.buildKey(productId)
            // Instances are shared per BuildKey through weak references. A live match is merged
            // with this builder's settings and returned, and no new instance is built. Once the
            // old instance has been collected or destroyed, none is found and a fresh one is built
            // below.
            val instanceCached = ccMap.get(key)?.get()
            if (instanceCached != null) {
                mergeInstance(instanceCached)
                return instanceCached
            }

            // Falls back to the given context when getStorageContext returns null.
            val storageContext = context.getStorageContext() ?: context

            // defaultModule is copied into a new list, or replaced by an empty one. The raw
            // mProcessName is passed, while MatchConditions gets the resolved name.
            val cloudConfig = CloudConfigCtrl(
                storageContext,
                apiEnv,
                logger,
                statisticRatio,
                dataProviderFactory,
                entityConverterFactory,
                entityAdaptFactories,
                localConfigs,
                defaultModule?.toMutableList() ?: CopyOnWriteArrayList<Class<*>>(),
                productId,
                configDir,
                buildCustomParams(apkBuildInfo, context),
                fireUntilFetched,
                networkChangeUpdateSwitch
                , mProcessName
            )

            // Cached before components are registered and before init runs.
            ccMap[key] = WeakReference(cloudConfig)

            // A StatisticHandler is always registered, so recordCustomEvent finds one.
            val healthStatisticHandler: StatisticHandler =
                statisticHandler ?: DefaultStatisticHandler(context.applicationContext, logger)

            cloudConfig.regComponent(StatisticHandler::class.java, healthStatisticHandler)
            exceptionHandler?.let { cloudConfig.regComponent(ExceptionHandler::class.java, it) }
            cloudConfig.regComponent(ICloudHttpClient::class.java, httpClient)
            // Non-null here because build filled it above.
            cloudConfig.regComponent(AreaHost::class.java, areaHost!!)
            // Falls back to DefaultRetryPolicy, so cloudInit always finds one to attach.
            cloudConfig.regComponent(IRetryPolicy::class.java, mIRetryPolicy ?: DefaultRetryPolicy())
            cloudConfig.regComponent(INetworkCallback::class.java, networkCallback)

            // registerConfigParser ignores ConfigParser.DEFAULT, so this has an effect only with a
            // custom parser and non-empty default classes.
            defaultModule?.let {
                if (!it.isNullOrEmpty())
                    cloudConfig.registerConfigParser(configParser, *it)
            }

            // Runs last so every component registered above is visible to cloudInit.
            cloudConfig.init()

            return cloudConfig
        }

        /**
         * Compares this builder's settings with the live instance and only logs warnings on a
         * mismatch. The instance keeps its env, HTTP client, handlers, retry policy, callback and
         * factories. Only the log hook, a custom parser for the default classes and the default
         * config ids are applied to it.
         */
        private fun mergeInstance(cloudConfig: CloudConfigCtrl) {
            // Compared by ordinal, so any different Env constant triggers the warning.
            if (this.apiEnv.ordinal != cloudConfig.apiEnv.ordinal) {
                cloudConfig.error(
                    "you have set different apiEnv with same cloudInstance[$productId], current env is ${cloudConfig.apiEnv}",
                )
            }

            if (this.httpClient != cloudConfig.getComponent(ICloudHttpClient::class.java)) {
                cloudConfig.error(
                    "you have reset httpClient with cloudInstance[$productId]",
                )
            }

            // The handlers and the retry policy are checked only when set on this builder, while
            // httpClient and networkCallback are always compared, defaults included.
            if (this.exceptionHandler != null) {
                if (this.exceptionHandler != cloudConfig.getComponent(ExceptionHandler::class.java))
                    cloudConfig.error(
                        "you have reset ExceptionHandler with cloudInstance[$productId]",
                    )
            }

            if (this.statisticHandler != null) {
                if (this.statisticHandler != cloudConfig.getComponent(StatisticHandler::class.java))
                    cloudConfig.error(
                        "you have reset StatisticHandler with cloudInstance[$productId]",
                    )
            }

            if (this.mIRetryPolicy != null) {
                if (this.mIRetryPolicy != cloudConfig.getComponent(IRetryPolicy::class.java))
                    cloudConfig.error(
                        "you have reset IRetryPolicy with cloudInstance[$productId]",
                    )
            }

            if (this.networkCallback != cloudConfig.getComponent(INetworkCallback::class.java))
                cloudConfig.error(
                    "you have reset INetworkCallback with cloudInstance[$productId]",
                )

            if (this.dataProviderFactory != cloudConfig.providerFactory) {
                cloudConfig.error(
                    "you have set different dataProviderFactory with same cloudInstance[$productId]..",
                )
            }

            if (this.entityConverterFactory != cloudConfig.entityConverterFactory)
                cloudConfig.error(
                    "you have set different entityConverterFactory with same cloudInstance[$productId]..",
                )

            // List equality holds when both lists contain the same factories in the same order,
            // even though each builder owns its own list.
            if (this.entityAdaptFactories != cloudConfig.adapterFactories)
                cloudConfig.error(
                    "you have set different entityAdaptFactories with same cloudInstance[$productId]..",
                )

            logHooker?.let {
                cloudConfig.logger.setLogHook(it)
            }

            if (this.configParser != ConfigParser.DEFAULT) {
                defaultModule?.let {
                    if (!it.isNullOrEmpty())
                        cloudConfig.registerConfigParser(configParser, *it)
                }
            }

            // Also triggers the throttled checkUpdate when default classes were given.
            cloudConfig.appendDefaultConfigs(defaultModule)

            cloudConfig.logger.i("CloudConfig", "use cached cloudConfig Instance...")
        }
    }

    companion object {
        /**
         * 120 000 ms, the minimum gap for checkUpdate(false) and notifyConditionDimenChanged.
         */
        const val MIN_UPDATE_INTERVAL: Int = 1000 * 60 * 2
        /**
         * 90 000 ms, the minimum gap before notifyProductUpdated forces an update.
         */
        const val MIN_REQUEST_INTERVAL_GATEWAY: Int = 1000 * 90

        /**
         * Created lazily on first access. Weak values let an unused instance be collected, after
         * which build creates a new one for the same key.
         */
        internal val ccMap by lazy { ConcurrentHashMap<BuildKey, WeakReference<CloudConfigCtrl>>() }
    }


}
