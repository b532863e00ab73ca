/*
 * The contract between the config controller and a retry strategy: attach supplies the controller,
 * context and base statistics, failure and success callbacks let the strategy plan retries, and
 * getRetryTime reports the interval in milliseconds.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

interface IRetryPolicy {

    /**
     * 网络连接状态改变回调
     */
    fun onNetChanged()

    /**
     * 更新配置失败回调
     * @param tag 用以区别时间段
    */
    fun onCheckUpdateFailed(tag: String)

    /**

     * 重试成功
     */
    fun onRetrySuccess()

    /**
     * 获取重试的毫秒数
     *
     * @return 重试的毫秒数
     */
    fun getRetryTime(): Long

    /**
     * 初始化
     */
    fun attach(cloudConfigCtrl: CloudConfigCtrl, context: Context, map: Map<String, String>)

}
