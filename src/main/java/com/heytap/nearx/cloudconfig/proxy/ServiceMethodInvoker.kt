/*
 * Binds one reflected interface method to an entity adapter that the config controller picks from
 * the method's generic return type and annotations, then hands each call on that method to the
 * adapter.
 */
package com.heytap.nearx.cloudconfig.proxy

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.util.methodError
import java.lang.reflect.Method

internal class ServiceMethodInvoker<ResultT, ReturnT> private constructor(private val adapter: EntityAdapter<ResultT, ReturnT>, private val methodParams: MethodParams): ServiceMethod<ReturnT>() {

    companion object {

        fun <ResultT, ReturnT> parseAnnotations(cloudConfig: CloudConfigCtrl, method: Method, params: MethodParams): ServiceMethodInvoker<ResultT, ReturnT> {
            val entityAdapter = createCallAdapter<ResultT, ReturnT>(cloudConfig, method)
            return ServiceMethodInvoker(entityAdapter, params)
        }

        /**
         * The cast is unchecked under type erasure, so it only fixes the generic types for the
         * compiler, and a mismatch would surface later when the adapter's result is used.
         */
        private fun <ResultT, ReturnT> createCallAdapter(cloudConfig: CloudConfigCtrl, method: Method): EntityAdapter<ResultT, ReturnT> {
            return try {
                cloudConfig.entityAdapter(method.genericReturnType, method.annotations) as EntityAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                // Only a RuntimeException from the lookup is wrapped with the method and its
                // return type; other throwables pass through unchanged.
                throw methodError(method, e, "Unable to just call adapter for %s", method.genericReturnType)
            }
        }
    }

    /**
     * The adapter gets the possibly null configId, the stored MethodParams and the raw call
     * arguments; its result may be null.
     */
    override fun invoke(configId: String?, args: Array<out Any>): ReturnT? {
        return adapter.adapt(configId, methodParams, args)
    }
}
