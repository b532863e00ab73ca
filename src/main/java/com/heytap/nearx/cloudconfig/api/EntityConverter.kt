package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

interface EntityConverter<In, Out> {
    fun convert(value: In): Out?

    interface Factory {
        fun <T> entityConverter(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfigCtrl): EntityConverter<CoreEntity, T>?
    }

    interface ConverterFactory {
        /**
         * A converter from [inType] to [outType], or null when this factory has none.
         */
        fun <In, Out> createConverter(cloudConfig: CloudConfigCtrl, inType: Type, outType: Type): EntityConverter<In, Out>? = null
    }
}
