/*
 * A plug-in parser for parameter annotations: isSupport tells whether it handles an annotation,
 * and parseParamAnnotationHandler builds the handler for that method parameter, or returns null.
 */
package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Handles a parameter annotation that the library itself does not know.
 */
interface AnnotationParser {
    fun isSupport(annotation: Annotation): Boolean

    fun <T> parseParamAnnotationHandler(
        cloudConfigCtrl: CloudConfigCtrl,
        method: Method,
        p: Int,
        type: Type,
        annotations: Array<out Annotation>,
        annotation: Annotation
    ): ParameterHandler<T>?
}
