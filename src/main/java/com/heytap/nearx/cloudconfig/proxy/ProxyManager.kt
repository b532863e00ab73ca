/*
 * Builds dynamic proxies for config service interfaces and works out which config id and type each
 * interface maps to. A call on a proxy goes to the InvocationHandler. Object methods run against
 * the handler itself. Every other method is parsed once into a ServiceMethod, cached per Method,
 * and invoked with the proxy's configId. Config info comes from an explicit registration first,
 * then from a registered ConfigParser or the default one, and the result is cached. Each parameter
 * annotation goes to the first registered AnnotationParser that supports it.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.api.FileService
import com.heytap.nearx.cloudconfig.api.IConfigParserRegister
import com.heytap.nearx.cloudconfig.impl.FileServiceImpl
import com.heytap.nearx.cloudconfig.util.configError
import com.heytap.nearx.cloudconfig.util.validateServiceInterface

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ProxyManager(private val cloudConfigCtrl: CloudConfigCtrl)
    : ConfigParser,
        IConfigParserRegister {

    /**
     * Keyed by the reflective Method, so annotation parsing happens once per method and is shared
     * by every proxy of that interface.
     */
    private val serviceMethodCache = ConcurrentHashMap<Method, ServiceMethod<Any>>()
    private val parameterAnnotationHandlers = CopyOnWriteArrayList<AnnotationParser>()
    private val configParserMap = ConcurrentHashMap<Class<*>, ConfigParser>()
    /**
     * Holds both explicit registrations and results stored by configInfo; clear() leaves this map
     * untouched, so its entries outlive a clear.
     */
    private val configServiceCache = ConcurrentHashMap<Class<*>, Pair<String, Int>>()

    internal val fileService: FileServiceImpl by lazy {
        FileServiceImpl(cloudConfigCtrl, cloudConfigCtrl.logger)
    }

    internal fun <T> newProxy(service: Class<T>, configId: String? = null, configType: Int = 1): T {

        validateServiceInterface(service)

        // An interface that extends FileService gets the single shared fileService instead of a
        // proxy, so configId and configType play no part for it.
        if (FileService::class.java.isAssignableFrom(service)) {
            return fileService as T
        }

        return Proxy.newProxyInstance(service.classLoader, arrayOf<Class<*>>(service),
                object : InvocationHandler {

                    private val emptyArgs = emptyArray<Any>()

                    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any? {
                        if (method.declaringClass == Any::class.java) {
                            // Object methods such as toString() are called without arguments
                            return method.invoke(this, *(args ?: emptyArgs))
                        }
                        val serviceMethod = loadServiceMethod(method)
                        // Methods with no parameters get null args, which becomes an empty array
                        // so ServiceMethod always receives a non-null array.
                        return serviceMethod.invoke(configId, args ?: emptyArgs)
                    }
                }) as T
    }

    /**
     * Synchronized so that two threads calling the same uncached method parse it only once; the
     * concurrent map alone would let both parse and overwrite.
     */
    @Synchronized
    private fun loadServiceMethod(method: Method): ServiceMethod<*> {
        var serviceMethod: ServiceMethod<Any>? = serviceMethodCache[method]
        if (serviceMethod == null) {
            serviceMethod = ServiceMethod.parseAnnotations(cloudConfigCtrl, method)
            serviceMethodCache[method] = serviceMethod
        }
        return serviceMethod
    }

    override fun registerConfigParser(configParser: ConfigParser?, apiEnv: Env, logger: Logger, vararg clazz: Class<*>) {

        // Validation runs only for a non-null parser: for each class, the first value of its
        // configInfo pair must be non-empty, otherwise configError reports it.
        configParser?.let {
            for (service in clazz) {
                val configCode = it.configInfo(service).first
                if (configCode.isNullOrEmpty()) {
                    configError("custom configParser ${service.name} configCode must not be null or empty !!!", apiEnv, logger)
                }
            }
        }

        // The first registration wins: a class that already has a parser keeps it, and a null
        // parser maps new classes to ConfigParser.DEFAULT.
        clazz.filter { !configParserMap.containsKey(it) }
                .forEach {
                    configParserMap[it] = configParser ?: ConfigParser.DEFAULT
                }
    }

    /**
     * 指明注册类使用的configId 和configType ,如果没指定使用configParser 解析
     */
    fun registerConfigInfo(service: Class<*>, configId: String, configType: Int = 0) {
        // Only the first registration for a service is kept; later ones are only logged with the
        // value already stored.
        if (!configServiceCache.containsKey(service)) {
            configServiceCache[service] = Pair(configId, configType)
        } else {
            cloudConfigCtrl.logger.w("ProxyManager", "you have already registered $service, ${configServiceCache[service]}")
        }
    }

    override fun configInfo(service: Class<*>): Pair<String, Int> {
        // Lookup order is explicit registration, then parser result. For example, after
        // registerConfigInfo(Foo, "abc", 2), configInfo(Foo) returns ("abc", 2) without asking any
        // parser.
        if (configServiceCache.containsKey(service)) {
            return configServiceCache[service]!!
        } else {
            val configParser = configParserMap[service] ?: ConfigParser.DEFAULT
            // The parser's answer is stored, so later calls for the same class skip the parser
            // even if a different parser is registered afterwards.
            return configParser.configInfo(service)
                    .also { configServiceCache[service] = it }
        }
    }

    fun <H> parseParamsHandler(
            method: Method,
            index: Int,
            type: Type,
            annotations: Array<out Annotation>,
            annotation: Annotation): ParameterHandler<H>? {
        // Registration order decides which parser wins when several support the same annotation;
        // the result is null when none does.
        val annotationHandler = parameterAnnotationHandlers.firstOrNull { it.isSupport(annotation) }
        return annotationHandler?.parseParamAnnotationHandler(cloudConfigCtrl, method, index, type, annotations, annotation)
    }

    fun registerAnnotationParser(annotationParser: AnnotationParser) {
        // A parser equal to one already in the list is not added again.
        if (!parameterAnnotationHandlers.contains(annotationParser)) {
            parameterAnnotationHandlers.add(annotationParser)
        }
    }

    fun clear() {
        serviceMethodCache.clear()
        parameterAnnotationHandlers.clear()
        configParserMap.clear()
    }

}
