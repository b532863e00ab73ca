/*
 * Supplies the URL that cloud configuration updates are fetched from, picked by country code.
 * onAttach stores the controller and registers any bundled hardcode resource as a hardcode source.
 * getConfigUpdateUrl then reads the country and, when online, rebuilds the cached host through
 * getCDNHost. getCDNHost derives a country-specific host, checks that DNS resolves it, and
 * otherwise falls back to fixed CN or SEA hosts. The cached country, host and availability flag
 * are volatile and shared by all callers.
 */
package com.heytap.nearx.cloudconfig

import android.net.Uri
import com.heytap.common.Logger
import com.heytap.env.TestEnv
import com.heytap.nearx.cloudconfig.api.AreaCode
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.IHardcodeSources
import com.heytap.nearx.cloudconfig.env.AreaEnv
import com.heytap.nearx.cloudconfig.impl.CountryCodeHandler
import com.heytap.nearx.cloudconfig.stat.Const
import com.heytap.nearx.cloudconfig.util.LogUtils
import com.heytap.nearx.cloudconfig.util.isConnectNet
import java.io.InputStream
import java.net.InetAddress

class CloudConfigInnerHost : AreaHost {

    /**
     * Set by onAttach; before that, getConfigUpdateUrl returns the cached host, which starts
     * empty.
     */
    private var cloudConfigCtrl: CloudConfigCtrl? = null
    private val configId: String = CONFIG_HOST

    /**
     * Country the cached host was built for; a change forces getCDNHost to run again.
     */
    @Volatile
    private var currentCountryCode = ""

    @Volatile
    private var currentHost = ""

    /**
     * Set when DNS finds no address for the derived host, so the next online call retries the
     * lookup.
     */
    @Volatile
    private var isHostUnavailable = false

    override fun onAttach(cloudConfig: CloudConfigCtrl) {
        val logger = cloudConfig.logger
        cloudConfigCtrl = cloudConfig
        val countryCode = cloudConfig.regionCode()
        // The stream is read once here, so the source hands back the same bytes on each call and
        // the stream can be closed straight away.
        getHardcodeResource(cloudConfig.debuggable(), logger)
            ?.let {
                val byteArray = it.readBytes()
                cloudConfig.appendHardcodeSource(object : IHardcodeSources {
                    override fun sourceBytes(): ByteArray {
                        logger.d(
                            DynamicAreaHost.TAG,
                            ">>>>> 复制内置域名服务[$configId] <<<<<<"
                        )
                        return byteArray
                    }
                })
                it.close()
            }

        logger.d(
            DynamicAreaHost.TAG,
            ">>>>> 初始化域名服务，默认国家码为： $countryCode<"
        )
    }

    private fun httpsUri(uri: String): String {
        return if (uri.startsWith("http")) uri else "https://$uri"
    }

    override fun getConfigUpdateUrl(): String {
        cloudConfigCtrl?.let {
            // CountryCodeHandler is asked only when the controller gives a null or empty region.
            var countryCode = it.regionCode()
            if (countryCode.isNullOrEmpty()) {
                countryCode = CountryCodeHandler.getCountryCode(it.context, it.logger)
            }
            val isConnect = isConnectNet(it.context)
            // Offline, or with the network switch off, the cached host is returned unchanged, even
            // if empty.
            if (it.isNetworkAvailable() && isConnect) {
                // The host is rebuilt when the country changes, when the cached host is not a URL,
                // or when the last lookup failed.
                if (countryCode != currentCountryCode || !Const.URL_REGEX.matches(currentHost) || isHostUnavailable) {
                    currentCountryCode = countryCode
                    currentHost = getCDNHost(countryCode, it)
                }
            }
            it.logger.i(
                DynamicAreaHost.TAG,
                " 获取当前CDN域名为$currentHost  当前国家为$countryCode    联网开关为${it.isNetworkAvailable()}  网络状况为 $isConnect"
            )
        }
        return currentHost
    }

    /**
     * Returns empty when the root host or country is empty; an exception is logged and newHost is
     * returned as it stood.
     */
    private fun getCDNHost(
        countryCode: String,
        cloudConfig: CloudConfigCtrl
    ): String {
        // CN (exact match) and OC (any case) use the CN URL's host; every other country uses the
        // configured URL's host.
        val rootHost = if (countryCode != DEFAULT_ENTITY_CN.countryCode && countryCode.toUpperCase() != OC)
            configId
        else CONFIG_GN_HOST

        if (rootHost.isNotEmpty() && countryCode.isNotEmpty()) {
            var newHost = ""
            try {
                // 第一段数据
                val areaHost = rootHost.split('.')[0]
                newHost = if (cloudConfig.debuggable()) {
                    TestEnv.cloudConfigUrl()
                } else {
                    if (areaHost.contains(GN.toLowerCase())) {
                        rootHost
                    } else {
                        rootHost.replace(areaHost, areaHost + "-" + countryCode.toLowerCase())
                    }
                }
                cloudConfig.logger.i(
                    DynamicAreaHost.TAG,
                    "根据国家，当前使用的域名是  "
                            + newHost + "   "
                )
                // 判断该域名是否可用
                isHostUnavailable = !isHostAvailable(newHost)

                if (isHostUnavailable) {
                    // 根据国家，返回对应的默认CDN 域名
                    newHost = if (countryCode != DEFAULT_ENTITY_CN.countryCode) {
                        if (countryCode.toUpperCase() != OC) {
                            DEFAULT_ENTITY_SEA.host
                        } else {
                            if (cloudConfig.debuggable())
                                TestEnv.cloudConfigUrl()
                            else
                                DEFAULT_ENTITY_CN.host
                        }
                    } else {
                        if (cloudConfig.debuggable())
                            TestEnv.cloudConfigUrl()
                        else
                            DEFAULT_ENTITY_CN.host
                    }
                } else {
                    newHost = httpsUri(newHost)
                }

            } catch (e: Exception) {
                cloudConfig.logger.i(
                    DynamicAreaHost.TAG,
                    "获取CDN域名出现错误  " + e.message
                )
            }
            cloudConfig.logger.i(
                DynamicAreaHost.TAG,
                "域名连通性判断完成，最终使用域名为  $newHost"
            )
            return newHost
        }
        return ""
    }

    /**
     * Available means DNS returned at least one address; any exception counts as unavailable. The
     * lookup blocks the calling thread.
     */
    private fun isHostAvailable(host: String): Boolean {
        LogUtils.i(
            DynamicAreaHost.TAG,
            " 当前正在检查的host is  " + host + " "
        )
        val addresses = try {
            InetAddress.getAllByName(host)
        } catch (e: Exception) {
            arrayOf<InetAddress>()
        }

        return addresses.isNotEmpty()
    }

    /**
     * Resource name is hardcode_ plus the config host; debug builds return null on any TestEnv
     * exception, release builds get null from the class loader when it is absent.
     */
    private fun getHardcodeResource(isTest: Boolean, logger: Logger): InputStream? {
        val resourceName = HARDCODE_ + configId

        return if (isTest) {
            try {
                TestEnv.cloudConfigResource(resourceName)
            } catch (e: Exception) {
                logger.v(
                    DynamicAreaHost.TAG,
                    "无可用hardcode 配置:$resourceName, $e"
                )
                null
            }
        } else DynamicAreaHost::class.java.classLoader?.getResourceAsStream(resourceName)
    }

    companion object {
        private val DEFAULT_ENTITY_CN = AreaHostEntity("CN", AreaCode.CN.host(), "", 0)
        private val DEFAULT_ENTITY_SEA = AreaHostEntity("SEA", AreaCode.SEA.host(), "", 0)

        private const val HARDCODE_ = "hardcode_"

        /**
         * Empty when no host can be parsed, which makes getCDNHost return empty for countries
         * other than CN and OC.
         */
        private val CONFIG_HOST = Uri.parse(AreaEnv.configUrl("")).host ?: ""

        private val CONFIG_GN_HOST = Uri.parse(AreaEnv.cnUrl()).host ?: DEFAULT_ENTITY_CN.host
    }

}
