/*
 * Fills a country code into entity queries for methods whose parameter carries CountryCode.
 * DEFAULT_PARSER turns each such parameter into a handler keyed by the annotation's fieldName. In
 * apply, an explicit argument wins; otherwise the controller's region code is used, then
 * getCountryCode, which walks system properties and finally the locale. The result is upper-cased,
 * OC is mapped to CN, and the code is written into the query together with the config code.
 */
package com.heytap.nearx.cloudconfig.impl

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.AREA_HOST
import com.heytap.nearx.cloudconfig.COUNTRY_CODE
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DynamicAreaHost
import com.heytap.nearx.cloudconfig.OC
import com.heytap.nearx.cloudconfig.annotation.CountryCode
import com.heytap.nearx.cloudconfig.anotation.AnnotationParser
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.device.SystemPropertyReflect
import com.heytap.nearx.cloudconfig.proxy.ParameterHandler
import com.heytap.nearx.cloudconfig.util.hasUnresolvableType
import com.heytap.nearx.cloudconfig.util.parameterError
import java.lang.reflect.Method
import java.lang.reflect.Type

class CountryCodeHandler<T>(
    private val cloudConfigCtrl: CloudConfigCtrl,
    private val method: Method,
    private val p: Int,
    private val methodName: String
) : ParameterHandler<T>() {

    companion object {
        /**
         * isSupport claims only CountryCode annotations, and parseParamAnnotationHandler checks
         * this again because the handler needs the annotation's fieldName.
         */
        val DEFAULT_PARSER: AnnotationParser = object : AnnotationParser {
            override fun isSupport(annotation: Annotation): Boolean {
                return annotation is CountryCode
            }

            override fun <T : Any?> parseParamAnnotationHandler(
                cloudConfigCtrl: CloudConfigCtrl,
                method: Method,
                p: Int,
                type: Type,
                annotations: Array<out Annotation>,
                annotation: Annotation
            ): ParameterHandler<T> {
                // A type with a type variable or wildcard is rejected before the annotation is
                // looked at, so the failure happens while the handler is being built.
                if (hasUnresolvableType(type)) {
                    throw parameterError(
                        method, p,
                        "Parameter type must not include a type variable or wildcard: %s",
                        type
                    )
                }
                if (annotation !is CountryCode) {
                    throw parameterError(
                        method, p,
                        "Parameter <areaHost> must not be null or empty",
                        type
                    )
                }
                // fieldName becomes methodName, the key under which apply stores the code in
                // queryLike.
                return CountryCodeHandler(
                    cloudConfigCtrl,
                    method,
                    p,
                    annotation.fieldName
                )
            }
        }

        /**
         * Returns the first non-empty value, in this fixed order: USER_OPLUS_REGION, USER_REGION,
         * USER_PI_REGION, TRACK_REGION, TRACK_OP_REGION, then the locale. For example, if the
         * first property is empty and USER_REGION is "in", the result is "in" and later sources
         * are never read. Each read has its own try/catch, so an exception is only logged and the
         * next source is tried.
         */
        fun getCountryCode(context: Context, logger: Logger? = null): String {
            try {
                val ret = SystemPropertyReflect.get(DynamicAreaHost.USER_OPLUS_REGION, "")
                if (ret.isNotEmpty()) {
                    logger?.v(DynamicAreaHost.TAG, "==== getOplusCountryCode【$ret】 from UserRegionCode")
                    return ret
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getUserRegionError", te)
            }

            try {
                val ret = SystemPropertyReflect.get(DynamicAreaHost.USER_REGION, "")
                if (!ret.isNullOrEmpty()) {
                    logger?.v(DynamicAreaHost.TAG, "==== getCountryCode【$ret】 from UserRegionCode")
                    return ret
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getUserRegionError", te)
            }

            try {
                val ret = SystemPropertyReflect.get(DynamicAreaHost.USER_PI_REGION, "")
                if (ret.isNotEmpty()) {
                    logger?.v(DynamicAreaHost.TAG, "==== getPICountryCode【$ret】 from UserRegionCode")
                    return ret
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getUserRegionError", te)
            }

            try {
                val ret = SystemPropertyReflect.get(DynamicAreaHost.TRACK_REGION, "")
                if (!ret.isNullOrEmpty()) {
                    logger?.v(DynamicAreaHost.TAG, "==== getCountryCode【$ret】 from TrackRegionCode")
                    return ret
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getUserRegionError", te)
            }

            try {
                val ret = SystemPropertyReflect.get(DynamicAreaHost.TRACK_OP_REGION, "")
                if (!ret.isNullOrEmpty()) {
                    logger?.v(DynamicAreaHost.TAG, "==== getCountryCode【$ret】 from TrackRegionCode")
                    return ret
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getTrackRegionError", te)
            }
            // The last source is the country of the configuration's locale, which can itself be
            // empty.
            try {
                context.resources.configuration.locale.country.let { settingRegion ->
                    if (!settingRegion.isNullOrEmpty()) {
                        logger?.v(
                            DynamicAreaHost.TAG,
                            "==== getCountryCode【$settingRegion】 from SettingRegionCode"
                        )
                        return settingRegion
                    }
                }
            } catch (te: Exception) {
                logger?.e(DynamicAreaHost.TAG, te.message ?: "getSettingRegionError", te)
            }
            // Empty when every source was empty or threw; apply then works with an empty string.
            return ""
        }
    }

    // configured region code first, otherwise the device's country code
    private val countryCode: Lazy<String> = lazy {
        // Evaluated at most once per handler, on the first apply without an argument. A non-empty
        // regionCode() skips the device lookup, and later changes to properties or locale are not
        // seen.
        var ret = cloudConfigCtrl.regionCode()
        if (ret.isEmpty()) {
            ret = getCountryCode(cloudConfigCtrl.context, cloudConfigCtrl.logger)
        }
        ret
    }

    /**
     * A null argument, or one whose toString() is empty, falls back to the cached code. Any other
     * value is used through toString(), so non-String parameter types work too.
     */
    override fun apply(params: EntityQueryParams, value: T?) {
        val ret = if (null == value || value.toString().isEmpty()) {
            getCountryCode()
        } else {
            value.toString()
        }
        // Upper-casing uses the default locale and happens before the comparison. For example, an
        // argument "in" is sent as "IN", while anything equal to OC after upper-casing is sent as
        // "CN".
        val code = ret.toUpperCase().let {
            if (OC == it) {
                "CN"
            } else {
                it
            }
        }
        // The same code goes into queryLike under fieldName and into the COUNTRY_CODE extra
        // parameter, while AREA_HOST receives the query's configCode.
        params.queryLike[methodName] = code
        params.extParam(COUNTRY_CODE, code)
        params.extParam(AREA_HOST, params.configCode)
    }

    private fun getCountryCode(): String {
        return countryCode.value
    }
}
