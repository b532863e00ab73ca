/*
 * Base for a parsed service method. parseAnnotations rejects return types that contain type
 * variables or wildcards, as well as void. It then parses the parameter annotations into
 * MethodParams and hands construction to ServiceMethodInvoker. ProxyManager caches the result and
 * calls invoke with the proxy's configId and the call's arguments.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.util.hasUnresolvableType

import java.lang.reflect.Method

internal abstract class ServiceMethod<T> {

    internal abstract operator fun invoke(configId: String?, args: Array<out Any>): T?

    companion object {
        fun <T> parseAnnotations(cloudConfigCtrl: CloudConfigCtrl, method: Method): ServiceMethod<T> {
            val returnType = method.genericReturnType
            if (hasUnresolvableType(returnType)) {
                throw IllegalArgumentException(
                        "Method " + method + " return type must not include a type variable or wildcard: " + returnType)
            }
            // Void.TYPE is primitive void; such a method has no value to carry the config result.
            if (returnType == Void.TYPE) {
                throw IllegalArgumentException(method.toString() + " : Service methods cannot return void.")
            }
            val methodParams = MethodParams.parseAnnotations(cloudConfigCtrl, method)
            return ServiceMethodInvoker.parseAnnotations<Any, T>(cloudConfigCtrl, method, methodParams)
        }
    }
}
