/*
 * Finds the area hosts for one country code. FACTORY claims a service method only when the adapter
 * it builds reports AreaHostEntity as its entity type. At query time, wrap takes the provider's
 * list, sets the state on the entries it picks, and hands the resulting list to the superclass
 * wrap, which builds the method's return value.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.AREA_HOST
import com.heytap.nearx.cloudconfig.AreaHostEntity
import com.heytap.nearx.cloudconfig.COUNTRY_CODE
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DynamicAreaHost
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.getParameterUpperBound
import com.heytap.nearx.cloudconfig.util.getRawType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Adapts queries whose entity is [AreaHostEntity]: entries for the queried country code are marked
 * matched; with none, one entry is made by splicing the code into the area host's first label.
 */
class AreaHostAdapter private constructor(
    cloudConfig: CloudConfigCtrl,
    returnType: Type,
    itemType: Type,
    isAsync: Boolean
) : EntitiesAdapterImpl<Any, Any>(cloudConfig, returnType, itemType, isAsync) {

    companion object {
        /**
         * Every return type gets a trial adapter. A failing entityType() is caught and counts as
         * no match, so the factory returns null instead of throwing.
         */
        val FACTORY: EntityAdapter.Factory = object : EntityAdapter.Factory {
            override fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityAdapter<*, *>? {
                val rawType = getRawType(returnType)
                val isAsync = rawType == Observable::class.java
                // A plain return such as List<AreaHostEntity> uses its raw type, List.
                // Observable<List<AreaHostEntity>> uses the raw type of its first argument's upper
                // bound, also List. A raw Observable has no argument, so the factory gives up.
                val itemType = if (!isAsync) rawType
                else if (returnType is ParameterizedType) getRawType(getParameterUpperBound(0, returnType))
                else return null
                val adapter = AreaHostAdapter(cloudConfig, returnType, itemType, isAsync)
                return adapter.takeIf { runCatching { it.entityType() }.getOrNull() == AreaHostEntity::class.java }
            }
        }
    }

    /**
     * The state is set on the list's own entities. The check below also counts entries that were
     * already matched before this call, and when any is matched the whole filtered list is
     * returned, not only the matches.
     */
    override fun <ResultT, ReturnT> wrap(queryParams: EntityQueryParams, queryList: List<ResultT>?): ReturnT? {
        val countryCode = queryParams.extParam(COUNTRY_CODE) ?: ""
        val entities = queryList.orEmpty().filterIsInstance<AreaHostEntity>()
        entities.filter { it.countryCode == countryCode }.forEach { it.state = DynamicAreaHost.STATE_MATCHED }
        val result = if (entities.any { it.state == DynamicAreaHost.STATE_MATCHED }) entities else {
            val areaHost = queryParams.extParam(AREA_HOST) ?: ""
            val label = areaHost.split('.')[0]
            listOf(
                AreaHostEntity(
                    countryCode, areaHost.replace(label, label + "-" + countryCode.lowercase()), "", DynamicAreaHost.STATE_SPLICE
                )
            )
        }
        // result always holds AreaHostEntity items, so this cast is unchecked and is trusted by
        // the superclass.
        @Suppress("UNCHECKED_CAST")
        return super.wrap(queryParams, result as List<ResultT>)
    }
}
