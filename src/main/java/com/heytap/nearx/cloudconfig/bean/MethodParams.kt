/*
 * Builds a MethodParams for a reflected interface method by reading its annotations. The module id
 * comes from the method's Key annotation or, failing that, from cloudConfig's info for the
 * declaring interface. The config type is then settled on that module's trace, and each
 * parameter's annotation is turned into a ParameterHandler. The companion's parseAnnotations
 * creates a Builder whose build runs parseMethodAnnotation before parseParameterHandlerAnnotation,
 * because the nonull flag from the first step decides whether a Default parameter is required.
 * Malformed annotations are reported through methodError or parameterError.
 */
package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import com.heytap.nearx.cloudconfig.util.getParameterUpperBound
import com.heytap.nearx.cloudconfig.util.getRawType
import com.heytap.nearx.cloudconfig.util.hasUnresolvableType
import com.heytap.nearx.cloudconfig.util.methodError
import com.heytap.nearx.cloudconfig.util.parameterError

import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Holds the resolved module id, the method and one handler slot per parameter position; the
 * private constructor leaves the Builder as the way to create it.
 */
class MethodParams private constructor(
    internal val moduleId: String,
    internal val method: Method,
    internal val parameterHandlers: Array<ParameterHandler<Any>?>?
) {

    class Builder(private val cloudConfig: CloudConfigCtrl, private val method: Method) {

        private val methodAnnotations: Array<Annotation> = method.annotations
        private val parameterAnnotationsArray: Array<Array<Annotation>> = method.parameterAnnotations
        /**
         * If reading the generic types throws, the array is empty and every handler slot later
         * stays null.
         */
        private val parameterTypes: Array<Type> = try {
            method.genericParameterTypes
        } catch (e: Exception) {
            arrayOf()
        }

        /**
         * Stays null until build runs parseParameterHandlerAnnotation, which sizes it to the
         * parameter count.
         */
        private var parameterHandlers: Array<ParameterHandler<Any>?>? = null

        fun build(): MethodParams {
            val (moduleId, nonull) = parseMethodAnnotation()
            parseParameterHandlerAnnotation(nonull)
            return MethodParams(moduleId, method, parameterHandlers)
        }

        /**
         * Returns the module id and the Key's nonull flag; configType stays -1 when no Key
         * annotation is present, which is how the later fallback to the interface type is chosen.
         */
        private fun parseMethodAnnotation(): Pair<String, Boolean> {
            var moduleId: String = ""
            var nonull: Boolean = false
            var configType: Int = -1
            //解析方法注解
            methodAnnotations.forEach {
                when (it) {
                    is Key -> {
                        // The duplicate check only fires once a non-blank id has already been
                        // stored by an earlier Key.
                        if (moduleId.isNotBlank()) {
                            methodError(method, "unsupport duplicate Key annotation")
                        }
                        moduleId = it.configId
                        nonull = it.nonull
                        configType = 0 //占位

                    }
                }
            }
            //方法注解为空则取接口注解
            if (moduleId.isBlank()) {
                // The first element of innerConfigInfo is used as the module id and the second as
                // the config type.
                moduleId = cloudConfig.innerConfigInfo(method.declaringClass).first
            }
            if (moduleId.isBlank()) {
                throw IllegalArgumentException("Key method annotation is required.")
            }

            val configTrace = cloudConfig.trace(moduleId)
            // A Key annotation sets configType to 0, so for a Key-annotated method on a trace with
            // type 0 the check below fails and the trace becomes 1 with a warning; with no Key and
            // an interface type of 2, the trace becomes 2.
            if (configType == -1) {
                configType = cloudConfig.innerConfigInfo(method.declaringClass).second
            }
            //需要设置类型
            if (configTrace.configType == 0) {
                //优先注解中设置配置类型
                if (configType > 0) {
                    configTrace.configType = configType
                } else {
                    //未设置时默认为 1
                    configTrace.configType = 1
                    cloudConfig.logger.w("MethodParams", "ConfigType类型未设置!....请检查Type类型参数设置! ")
                }
            } else {
                //保留 Trace 中已有的类型，仅提示不一致
                if (configTrace.configType != configType)
                    // A mismatch only logs; the type already on the trace is kept.
                    cloudConfig.logger.w(
                        "MethodParams",
                        "@Config注解设置Type与Trace中的type类型不一致.ConfigTrace configType：" + configTrace.configType + "  Config configType：" + configType
                    )
            }
            return Pair(moduleId, nonull)

        }

        /**
         * parameterTypes is indexed in step with parameterAnnotationsArray, one entry per declared
         * parameter.
         */
        private fun parseParameterHandlerAnnotation(nonull: Boolean) {
            val parameterCount = parameterAnnotationsArray.size
            parameterHandlers = arrayOfNulls(parameterCount)
            var defaultHandler: ParameterHandler<Any>? = null
            for (p in 0 until parameterCount) {
                parameterHandlers?.apply {
                    if (parameterTypes.isNotEmpty()) {
                        this[p] = parseParameter(p, parameterTypes[p], parameterAnnotationsArray[p])
                        // At most one parameter may map to a DefaultValue handler; the first one
                        // found is remembered for the nonull check.
                        if (this[p] is ParameterHandler.DefaultValue<*>) {
                            if (null != defaultHandler) {
                                methodError(method, "unspport duplicate default annotation")
                            }
                            defaultHandler = this[p]
                        }
                    }
                }
            }
            // A nonull Key demands a Default parameter to supply the fallback value.
            if (nonull && null == defaultHandler) {
                methodError(
                    method,
                    "you must annotate at least one param with @Default if you want a default value"
                )
            }
        }

        private fun parseParameter(
            p: Int,
            parameterType: Type,
            annotations: Array<Annotation>
        ): ParameterHandler<Any>? {
            // Annotations that yield no handler are skipped, so a parameter may carry other
            // annotations alongside exactly one recognised one.
            var result: ParameterHandler<Any>? = null
            if (annotations.isNotEmpty()) {
                for (annotation in annotations) {
                    val annotationAction =
                        parseParameterAnnotation(p, parameterType, annotations, annotation)
                            ?: continue
                    if (result != null) {
                        throw parameterError(
                            method, p,
                            "Multiple annotations found, only one allowed."
                        )
                    }
                    result = annotationAction
                }
            }
            // A parameter without a handler is only logged, and its slot stays null.
            if (result == null) cloudConfig.logger.e("CloudConfig", "No annotation found.")
            return result
        }

        private fun parseParameterAnnotation(
            p: Int,
            type: Type,
            annotations: Array<Annotation>,
            annotation: Annotation
        ): ParameterHandler<Any>? {
            // Default and QueryName only need a resolvable type, while QueryMap and QueryLike also
            // need a Map with String keys.
            return when (annotation) {
                is Default -> {
                    validateResolvableType(p, type)
                    ParameterHandler.DefaultValue(method, p)
                }

                is QueryName -> {
                    validateResolvableType(p, type)
                    ParameterHandler.QueryName(method, p, annotation.fieldName)
                }

                is QueryMap -> {
                    checkAnnotationParameter(p, type)
                    ParameterHandler.QueryMap(method, p)
                }
                is QueryLike -> {
                    checkAnnotationParameter(p, type)
                    ParameterHandler.QueryLike(method, p)
                }
                else -> {
                    // Any other annotation is passed to cloudConfig. A null result means it is
                    // ignored here.
                    cloudConfig.parseParamsHandler(method, p, type, annotations, annotation)
                }
            }
        }

        /**
         * For example, Map<String, Int> passes, Map<Int, String> fails the key check, a raw Map
         * fails the generic-type check and a List fails the Map check.
         */
        private fun checkAnnotationParameter(p: Int, type: Type) {
            validateResolvableType(p, type)
            val rawParameterType = getRawType(type)
            if (Map::class.java.isAssignableFrom(rawParameterType)) {
                // Looks up the Map view of the declared type; its first type argument must be
                // exactly String.
                val mapType = Util.getSupertype(type, rawParameterType, Map::class.java)
                if (mapType is ParameterizedType) {
                    val keyType = getParameterUpperBound(0, mapType)
                    if (String::class.java != keyType) {
                        throw parameterError(
                            method, p,
                            "@QueryMap or @QueryLike keys must be of type String: $keyType"
                        )
                    }
                } else {
                    throw parameterError(
                        method, p,
                        "Map must include generic types (e.g., Map<String, String>)"
                    )
                }
            } else {
                throw parameterError(
                    method, p,
                    "@QueryMap or @QueryLike parameter type must be Map."
                )
            }
        }

        /**
         * Rejects types that hasUnresolvableType flags, which the message describes as containing
         * a type variable or wildcard, such as Map<String, ?>.
         */
        private fun validateResolvableType(p: Int, type: Type) {
            if (hasUnresolvableType(type)) throw parameterError(
                method, p,
                "Parameter type must not include a type variable or wildcard: %s", type
            )
        }
    }

    companion object {

        /**
         * Each call creates a fresh Builder, so no parsing state is shared between methods.
         */
        fun parseAnnotations(cloudConfig: CloudConfigCtrl, method: Method): MethodParams {
            return Builder(cloudConfig, method).build()
        }
    }
}
