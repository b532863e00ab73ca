package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Type

/**
 * Turns a service method call into a query and its result into the method's return type.
 */
interface EntityAdapter<T, R> {
    fun adapt(configId: String?, methodParams: MethodParams, args: Array<out Any?>): R?

    fun entityType(): Type

    interface Factory {
        /**
         * An adapter for [returnType], or null to leave it to the next factory.
         */
        fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityAdapter<*, *>?
    }
}
