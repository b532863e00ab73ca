/*
 * Retries the config update check on a one-thread scheduler after a failure, up to a set count,
 * and records a statistics event once the count is used up. onCheckUpdateFailed starts a delayed
 * periodic task, and each run of it spends one try, cancels itself and asks the controller to
 * check again. onRetrySuccess refills the count. attach must run before any retry, because the
 * task and the event dereference the device info, context and statistics map it sets.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.device.DeviceInfo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class CustomRetryPolicy(private var retryNum: Int = 3, private var retryTime: Long = 30) : IRetryPolicy {

    /**
     * Counts down once per retryExecute, and is refilled to retryNum on success, when
     * retryCheckUpdate finds it at zero, or when a task run finds it at zero with the network up.
     */
    private var retriesLeft: Int = 0
    private var mScheduleService: ScheduledExecutorService? = null
    private var mConfigCtrl: CloudConfigCtrl? =null
    private var mScheduledFuture: ScheduledFuture<*>? = null
    private var mNetState: Boolean = false
    /**
     * Holds the last failure tag seen, so that the same tag reported again does not start another
     * retry.
     */
    private var currTime: String = ""
    private var mDeviceInfo: DeviceInfo? = null
    private var mContext: Context? = null
    private val netDownStateErrorMsg = "网络处于关闭状态....重试失败"
    private val netConnectStateErrorMsg = "网络处于连接状态....重试失败"
    private var mStatisticsData: MutableMap<String, String>? = null

    init {
            // Non-positive arguments fall back to the defaults: for example retryNum 0 and
            // retryTime -5 become 3 tries and 30 seconds, and getRetryTime then returns 30000.
            this.retryNum = if (retryNum <= 0) 3 else retryNum
            this.retryTime = if (retryTime <= 0) 30 else retryTime
        retriesLeft = this.retryNum
        mScheduleService = Executors.newScheduledThreadPool(1)
    }

    override fun attach(cloudConfigCtrl: CloudConfigCtrl, context: Context, map: Map<String, String>) {
        mContext = context
        mConfigCtrl = cloudConfigCtrl

        mDeviceInfo = DeviceInfo(context)
        this.mStatisticsData = map.toMutableMap()

        // The network type is read only once, here, so later events carry the type seen at attach
        // time.
        mStatisticsData!!["net_type"] = DeviceInfo.getNetworkType(context)
        mStatisticsData!!["client_version"] = "2.3.7"

    }

    override fun onNetChanged() {
        //ignore
    }


    override fun onCheckUpdateFailed(tag: String) {

        // Only a tag that differs from the previous one schedules a retry; a repeated tag is
        // dropped.
        if (currTime != tag) {
            currTime = tag
            retryCheckUpdate()
        }

    }

    private fun retryCheckUpdate() {
        // At zero no retry is left: the count is refilled and a failure event is recorded
        // instead.
        if (retriesLeft > 0) {
            if (mScheduledFuture != null) {
                cancelFuture()
            }
            mScheduledFuture = retry()
        } else {
            retriesLeft = retryNum
            recordCustomEvent()
        }

    }


    override fun onRetrySuccess() {
        retriesLeft = retryNum

    }

    override fun getRetryTime(): Long {
        return retryTime * 1_000L
    }

    /**
     * 建立重试规则
     */
    private fun retry(): ScheduledFuture<*> {

        // The first run comes retryTime seconds after scheduling, and later runs follow at the
        // same interval until the task is cancelled.
        return mScheduleService!!.scheduleAtFixedRate ( {
            if (!mScheduleService!!.isShutdown) {
                this.mNetState = mDeviceInfo!!.isConnectNet() //网络是否可用
                if (!Thread.currentThread().isInterrupted) {
                    // With the network down a try is still spent; with it up, a try is spent only
                    // while retriesLeft is positive, and otherwise the count is refilled without a
                    // check.
                    if (!mNetState) {
                        //无网消耗一次
                        retryExecute()
                    } else if (retriesLeft > 0) {
                        retryExecute()
                    } else {
                        retriesLeft = retryNum
                    }
                } else {
                    mConfigCtrl?.logger?.d("CustomPolicyTAG", "custom retry policy exception")
                }
            }
        }, retryTime, retryTime, TimeUnit.SECONDS)

    }

    /**
     * 暂停重试，回收资源
     */

    private fun cancelFuture() {
        if (mScheduledFuture != null) {
            mConfigCtrl?.logger?.d("CustomPolicyTAG", "custom retry policy cancel Task")
            // The reference is cleared only if cancel succeeds; a task that was already cancelled
            // stays referenced.
            if (mScheduledFuture?.cancel(true) == true) {
                mScheduledFuture = null
            }
        }
    }

    /**
     * 执行重试操作
     */
    private fun retryExecute() {
        mConfigCtrl?.logger?.d("CustomPolicyTAG", "custom retry policy netState:$mNetState start")
        // The try is spent and this task cancelled first: a quick failure of the check schedules
        // the next retry, which must not be cancelled here.
        retriesLeft--
        cancelFuture()
        mConfigCtrl?.checkUpdate(true)

    }

    /**
     * 获取统计需要的参数
     */

    private fun statisticsRetryState(state: Int, isSuccess: String, msg: String): Map<String, String> {
        // The shared map is overwritten on each call and a copy is returned, so maps returned
        // earlier keep their values.
        mStatisticsData!!["time_stamp"] = System.currentTimeMillis().toString()
        mStatisticsData!!["step"] = state.toString()
        mStatisticsData!!["is_success"] = isSuccess
        mStatisticsData!!["error_message"] = msg
        return mStatisticsData!!.toMap()
    }


    /**
     * 记录自定义重试策略
     */
    private fun recordCustomEvent() {
        // The step is -10 with the message for a connected network, or -9 with the message for a
        // network that is down. Both depend on mNetState from the last task run, which is false if
        // no run has happened yet.
        mConfigCtrl?.recordCustomEvent(mContext!!,
                "10010",
                "10013",
                statisticsRetryState(
                        if (mNetState) -10 else -9,
                        false.toString(),
                        if (mNetState) netConnectStateErrorMsg else netDownStateErrorMsg))
    }
}
