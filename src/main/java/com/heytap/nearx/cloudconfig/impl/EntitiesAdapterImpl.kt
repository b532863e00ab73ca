/*
 * Turns a declared return type into a config query. The factory inspects the type once to build an
 * adapter. Each call to adapt then fills an EntityQueryParams from the method's handlers and
 * arguments, and hands it to QueryExecutor with this adapter as the result wrapper. Observable
 * return types produce asynchronous queries, and every other type produces a synchronous one.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.getParameterUpperBound
import com.heytap.nearx.cloudconfig.util.getRawType

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

open class EntitiesAdapterImpl<T, R> protected constructor(
    private val cloudConfig: CloudConfigCtrl,
    private val returnType: Type,
    private val itemType: Type,
    private val isAsync: Boolean
) : EntityAdapter<T, R>, IDataWrapper {
    companion object {
        val FACTORY: EntityAdapter.Factory = object : EntityAdapter.Factory {
            override fun get(
                returnType: Type,
                annotations: Array<Annotation>,
                cloudConfig: CloudConfigCtrl
            ): EntityAdapter<*, *>? {

                val rawType = getRawType(returnType)

                if (rawType == Observable::class.java) {
                    if (returnType !is ParameterizedType) {
                        val name = "Observable"
                        throw IllegalStateException(
                            "$name return type must be parameterized"
                                    + " as $name<Foo> or $name<? extends Foo>"
                        )
                    }
                    val observableType =
                        getParameterUpperBound(0, returnType)
                    val rawObservableType = getRawType(observableType)
                    // For Observable<List<Foo>>, itemType becomes List, so entityType has to
                    // unwrap one more level; isAsync records that case.
                    return EntitiesAdapterImpl<Any, Any>(cloudConfig, returnType, rawObservableType, isAsync = true)
                }

                // Any non-Observable type, such as List<Foo> or a plain Foo, keeps its raw class
                // as itemType and is queried synchronously.
                return EntitiesAdapterImpl<Any, Any>(cloudConfig, returnType, rawType, isAsync = false)
            }
        }
    }


    override fun entityType(): Type {

        // Worked cases: Observable<List<Foo>> goes to List<Foo> and then to Foo; List<Foo> goes to
        // Foo; a plain Foo item type is returned as it is.
        return if (itemType == List::class.java) {
            var type = getParameterUpperBound(0, returnType as ParameterizedType)
            if (isAsync) {

                type = getParameterUpperBound(0, type as ParameterizedType)
            }
            getRawType(type)
        } else {
            itemType
        }
    }

    override fun adapt(configId: String?, methodParams: MethodParams, args: Array<out Any?>): R? {
        // A null configId falls back to the module id, both here and when the executor is created
        // below.
        val queryParams = EntityQueryParams(configId
                ?: methodParams.moduleId, entityTypes = listOf(returnType, itemType, entityType()))

        // each non-null handler consumes the next argument in order
        var index = 0
        methodParams.parameterHandlers?.forEach {

            it?.apply(queryParams, args[index++])
        }

        queryParams.extParam("config_code", queryParams.configCode)
        @Suppress("UNCHECKED_CAST")
        return QueryExecutor.newQuery<Any>(cloudConfig, configId ?: methodParams.moduleId, isAsync)
            .queryEntities(queryParams, this) as R?
    }

    /**
     * The query calls this back with the fetched rows; shaping them into the method's return value
     * is left to the shared default wrapper.
     */
    override fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT? {
        return IDataWrapper.Default.wrap(queryParams, queryList)
    }

}
