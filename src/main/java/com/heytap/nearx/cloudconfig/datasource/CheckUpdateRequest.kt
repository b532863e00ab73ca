/*
 * Sends a config check-update request and returns the decoded reply. It combines config items, the
 * product id and device conditions chosen by a dimension value. It serializes the request through
 * its ADAPTER, gzips it, URL-safe Base64-encodes it and places the result in the URL query. The
 * reply body is un-gzipped and decoded the same way. An unsuccessful reply, an IOException or a
 * TimeoutException is logged and replaced by a response carrying only the HTTP code, or -1 when no
 * response arrived.
 */
package com.heytap.nearx.cloudconfig.datasource

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.SystemCondition
import com.heytap.nearx.cloudconfig.bean.gzip
import com.heytap.nearx.cloudconfig.bean.unGzip
import com.heytap.nearx.cloudconfig.device.MatchConditions
import com.heytap.nearx.cloudconfig.util.Base64
import com.heytap.nearx.net.ICloudHttpClient
import com.heytap.nearx.net.IRequest
import com.heytap.nearx.net.IResponse

import java.io.IOException
import java.util.concurrent.TimeoutException

class CheckUpdateRequest(private val client: ICloudHttpClient, private val logger: Logger, private val productId: String, private val matchConditions: MatchConditions) {

    companion object {
        /**
         * The product id is sent in this header, with an empty string when product_id is null.
         */
        private const val HEADER_KEY = "cloud_conf_product_id"
    }

    fun requestUpdateConfig(checkUpdateUrl: String, items: List<CheckUpdateConfigItem>, dimen: Int): CheckUpdateConfigResponse {
        // Conditions depend on dimen; their fields are copied into SystemCondition, and
        // conditions.map is passed as a separate request field.
        val conditions = matchConditions.requestConditions(dimen)
        return sendCheckUpdateRequest(checkUpdateUrl, CheckUpdateConfigRequest(
                items,
                productId,
                SystemCondition(
                conditions.package_name,
                conditions.version_code,
                conditions.build_number,
                conditions.channel_id,
                conditions.platform_brand,
                conditions.platform_os_version,
                conditions.platform_android_version,
                conditions.model,
                conditions.regionCode,
                conditions.adg,
                conditions.preview),
                conditions.map))
    }

    private fun sendCheckUpdateRequest(checkUpdateUrl: String, checkUpdateRequest: CheckUpdateConfigRequest): CheckUpdateConfigResponse {
        // Encoding runs in this order: serialize, gzip, then URL-safe Base64, so the body can sit
        // in a query string without + or / characters.
        val body = Base64.getUrlEncoder().encodeToString(CheckUpdateConfigRequest.ADAPTER.encode(checkUpdateRequest).gzip())
        val url = checkUpdateUrl.toUrl(body)
        val request = IRequest.Builder().url(url).addHeader(HEADER_KEY, checkUpdateRequest.product_id?:"").setTimeOut(10000, 10000, -1).build()
        // Declared outside the try so the fallback below can report the code of a response that
        // arrived but failed.
        var response: IResponse? = null
        try {
            response = client.sendRequest(request)
            // Success needs both the success flag and a non-null body; otherwise code, message,
            // headers and the body as UTF-8 are logged.
            if (response.isSuccess() && response.body() != null) {
                val result = CheckUpdateConfigResponse.ADAPTER.decode(response.body()!!.unGzip())
                "url: ${request.url} \n request: $checkUpdateRequest \n response: $result".print()
                return result
            } else {
                "url: ${request.url} , request: $checkUpdateRequest \n error response: code[${response.code}], reason: ${response.message}, \n header[${response.header}],\n body:[${response.body()?.toString(Charsets.UTF_8)}] ".error()
            }
        } catch (e: IOException) {
            "url: ${request.url} , request: $checkUpdateRequest \n error :$e ".error()
        } catch (e: TimeoutException) {
            "url: ${request.url} , request: $checkUpdateRequest \n error :$e  ".error()
        }

        // For example, an HTTP 500 reply yields CheckUpdateConfigResponse(500), and an IOException
        // before any reply yields -1.
        return CheckUpdateConfigResponse(response?.code ?: -1)
    }

    /**
     * Appends with & when the URL already has a query. Example: "a/b" becomes
     * "a/b?body=<body>&cloudConfigVersion=2.3.7".
     */
    private fun String.toUrl(body: String): String {
        // Any "?" anywhere in the URL counts as an existing query.
        return if (this.contains("?")) {
            "$this&"
        } else {
            "$this?"
        } + "body=$body&cloudConfigVersion=2.3.7"
    }

    /**
     * Both helpers log toString() under the default tag "Request": print at debug level and error
     * at error level.
     */
    private fun Any.print(tag: String = "Request") {
        logger.d(tag, this.toString())
    }

    private fun Any.error(tag: String = "Request") {
        logger.e(tag, this.toString())
    }


}
