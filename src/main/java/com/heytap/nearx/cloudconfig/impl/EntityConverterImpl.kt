/*
 * Maps stored config rows (CoreEntity, with string columns data1 to data19) onto a target type,
 * and maps query filters the other way. For String and primitive targets, convert reads data1
 * alone. Any other class is built reflectively, and each field marked with FieldIndex takes the
 * column of that number. convertQuery rewrites filter keys from field names to the matching dataN
 * column names. The factories hand out this converter for a given type and route CoreEntity inputs
 * through cloudConfig.newEntityConverter.
 */
package com.heytap.nearx.cloudconfig.impl

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.anotation.FieldIndex
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.util.LogUtils

import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

class EntityConverterImpl<T>(val type: Type, val annotations: Array<Annotation>, val cloudConfig: CloudConfigCtrl)
    : EntityConverter<CoreEntity, T>, QueryConverter<Any> {
    companion object {
        private const val TAG = "EntityConverterImpl"
        val DEFAULT: EntityConverter.Factory = object : EntityConverter.Factory {
            override fun <T> entityConverter(
                type: Type, annotations: Array<Annotation>,
                cloudConfig: CloudConfigCtrl
            ): EntityConverter<CoreEntity, T>? {
                return EntityConverterImpl(type, annotations, cloudConfig)
            }
        }

        /**
         * Only CoreEntity inputs are handled here; other input types fall through to the
         * interface's default createConverter.
         */
        val CoreEntityFactory: EntityConverter.ConverterFactory = object : EntityConverter.ConverterFactory {

            override fun <In, Out> createConverter(
                cloudConfig: CloudConfigCtrl,
                inType: Type,
                outType: Type
            ): EntityConverter<In, Out>? {

                return if (inType == CoreEntity::class.java) {
                    cloudConfig.newEntityConverter<Out>(outType, arrayOf()) as EntityConverter<In, Out>?
                } else {
                    super.createConverter(cloudConfig, inType, outType)
                }

            }
        }
    }

    /**
     * Parsing uses the OrNull functions, so an unparseable or out-of-range data1, such as "70000"
     * for Short, yields null instead of throwing. Boolean is true only for "true" ignoring case,
     * so "1" gives false.
     */
    override fun convert(value: CoreEntity): T? {
        return when (type) {
            String::class.java -> value.data1
            Short::class.javaPrimitiveType -> value.data1.toShortOrNull()
            Int::class.javaPrimitiveType -> value.data1.toIntOrNull()
            Long::class.javaPrimitiveType -> value.data1.toLongOrNull()
            Float::class.javaPrimitiveType -> value.data1.toFloatOrNull()
            Double::class.javaPrimitiveType -> value.data1.toDoubleOrNull()
            Boolean::class.javaPrimitiveType -> value.data1.toBoolean()
            else -> convertToObj(value)
        } as T?
    }

    /**
     * Needs type to be a Class with a no-argument constructor; any failure, including a type that
     * is not a Class, is logged and gives null.
     */
    private fun convertToObj(entity: CoreEntity): T? {
        try {

            val clazz = type as Class<*>
            val obj = clazz.newInstance()
            if (obj != null) {
                clazz.declaredFields.forEach { field ->
                    val fieldIndex = field.getAnnotation(FieldIndex::class.java)

                    // Fields without FieldIndex, or with an index outside 1 to 19, keep whatever
                    // the constructor set.
                    if (fieldIndex != null) {
                        val value = when (fieldIndex.index) {
                            1 -> convertToBase(entity.data1, field.type)
                            2 -> convertToBase(entity.data2, field.type)
                            3 -> convertToBase(entity.data3, field.type)
                            4 -> convertToBase(entity.data4, field.type)
                            5 -> convertToBase(entity.data5, field.type)
                            6 -> convertToBase(entity.data6, field.type)
                            7 -> convertToBase(entity.data7, field.type)
                            8 -> convertToBase(entity.data8, field.type)
                            9 -> convertToBase(entity.data9, field.type)
                            10 -> convertToBase(entity.data10, field.type)
                            11 -> convertToBase(entity.data11, field.type)
                            12 -> convertToBase(entity.data12, field.type)
                            13 -> convertToBase(entity.data13, field.type)
                            14 -> convertToBase(entity.data14, field.type)
                            15 -> convertToBase(entity.data15, field.type)
                            16 -> convertToBase(entity.data16, field.type)
                            17 -> convertToBase(entity.data17, field.type)
                            18 -> convertToBase(entity.data18, field.type)
                            19 -> convertToBase(entity.data19, field.type)
                            else -> null
                        }
                        // A null here means the column did not parse or the field type is
                        // unsupported, so the field keeps its existing value; isAccessible lets
                        // private fields be written.
                        if (value != null) {
                            field.isAccessible = true
                            field.set(obj, value)
                        }
                    }

                }
                return obj as T?
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, e.message ?: "convertToObjError", e)
        }

        return null
    }

    /**
     * Supports only String and the primitive numeric and Boolean field types; any other field type
     * gives null, which the caller then skips.
     */
    private fun convertToBase(text: String, type: Type): Any? {
        return when (type) {
            String::class.java -> text
            Short::class.javaPrimitiveType -> text.toShortOrNull()
            Int::class.javaPrimitiveType -> text.toIntOrNull()
            Long::class.javaPrimitiveType -> text.toLongOrNull()
            Float::class.javaPrimitiveType -> text.toFloatOrNull()
            Double::class.javaPrimitiveType -> text.toDoubleOrNull()
            Boolean::class.javaPrimitiveType -> text.toBoolean()
            else -> null
        }
    }

    /**
     * Example: an entity field named title with FieldIndex(3) turns the filter {title=abc} into
     * {data3=abc}. Entries whose key matches no annotated field are dropped. String and primitive
     * types, for which the isAssignableFrom check fails, get the input back unchanged, as does any
     * exception.
     */
    fun convertQuery(value: Map<String, String>): Map<String, String> {
        try {
            val clazz = type as Class<*>
            if (Any::class.java.isAssignableFrom(clazz) && clazz != String::class.java) {
                val result = ConcurrentHashMap<String, String>()
                // map entity field names onto their "dataN" column keys
                clazz.declaredFields
                    .filter { value.containsKey(it.name) }
                    .forEach { field ->
                        val fieldIndex = field.getAnnotation(FieldIndex::class.java)
                        if (fieldIndex != null) {
                            result["data${fieldIndex.index}"] = value[field.name].toString()
                        }
                    }
                return result
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, e.message ?: "convertQueryError", e)
        }
        return value
    }

    override fun convertQuery(value: Any?): Any? {
        // Bridges the generic QueryConverter entry point to the map overload above.
        return convertQuery(value as Map<String, String>)
    }
}
