package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.util.getRawType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

object Util {
    /**
     * The generic form of [supertype] as seen from [context] (whose raw class is [rawType]), with
     * the context's type arguments put in for its type variables: HashMap<String, Int> gives
     * Map<String, Int>.
     */
    fun getSupertype(context: Type, rawType: Class<*>, supertype: Class<*>): Type {
        if (rawType == supertype) return context
        val parent = (rawType.genericInterfaces + listOfNotNull(rawType.genericSuperclass))
            .firstOrNull { supertype.isAssignableFrom(getRawType(it)) } ?: return supertype
        val args = (context as? ParameterizedType)?.actualTypeArguments ?: return supertype
        return getSupertype(resolve(parent, rawType.typeParameters, args), getRawType(parent), supertype)
    }

    private fun resolve(type: Type, variables: Array<out TypeVariable<*>>, args: Array<Type>): Type = when (type) {
        is TypeVariable<*> -> variables.indexOf(type).let { if (it >= 0) args[it] else type }
        is ParameterizedType -> {
            val resolved = type.actualTypeArguments.map { resolve(it, variables, args) }.toTypedArray()
            object : ParameterizedType {
                override fun getActualTypeArguments() = resolved.clone()
                override fun getRawType() = type.rawType
                override fun getOwnerType() = type.ownerType
            }
        }
        else -> type
    }
}
