/*
 * Syncs the local Clash profile with the subscription URL pcSub, then makes sure the core is
 * running. An invalid URL only shows a snackbar and stops. Otherwise profiles are read through
 * withProfile. If one exists, the first is repointed to pcSub or, if it already matches,
 * refreshed. If none exist, a new Url profile is created and updated by its uuid. The activity's
 * isFirstImportSubFile flag records which path ran, and the core is started afterwards only if
 * StatusProvider reports the service stopped.
 */
package com.github.kr328.clash.banana

import android.os.RemoteException
import android.webkit.URLUtil
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.util.withProfile

private const val TAG = "AccelerateActivity"

/**
 * description:  更新Profile配置文件
 * @param pcSub 当前节点对应的订阅链接
 * @param activity
 * @param isLevelChanged 是否等级变化，是否需要强制刷新线路
 */
class UpdateProfileBlock(private val pcSub: String, private val activity: AccelerateActivity, private val isLevelChanged: Boolean) {
    suspend operator fun invoke() {
        if (!URLUtil.isValidUrl(pcSub)) {
            activity.showSnackbarException(activity.getString(R.string.invalid_url), null)
            return
        }
        LogUtils.dTag(TAG, "----------更新配置start----------")
        /**
         * 查询本地所有的配置Profile，如果没有调用api创建一个
         */
        val profiles = withProfile { queryAll() }
        LogUtils.dTag(TAG, "查询到所有的配置文件：profiles == $profiles")
        // A null result and an empty list both fall through to the create branch.
        if (profiles?.isNotEmpty() == true) {
            activity.isFirstImportSubFile = false
            val profile = profiles.first();
            LogUtils.dTag(TAG, "查询到的配置文件不为空，第一个配置为：$profile")
            // Only the first profile is compared with pcSub, and any others are left untouched.
            if (profile.source != pcSub) {
                LogUtils.dTag(TAG, "本地配置url和web下发不一致，需要更新为$pcSub")
                profile.source = pcSub
                try {
                    withProfile { updateProfileItem(profile) }
                } catch (e: Exception) {
                    LogUtils.dTag(TAG, "本地配置url和web下发不一致，更新失败")
                }
            } else {
                LogUtils.dTag(TAG, "本地配置url和web下发一致，查询本地配置文件是否已激活")
                // This call is not wrapped in try, so an exception here leaves invoke and skips
                // the core start below.
                withProfile { updateProfileRetry(profile) }
            }
        } else {
            activity.isFirstImportSubFile = true
            /**
             * 配置为空，创建一个新的配置文件
             */
            LogUtils.dTag(TAG, "查询到的配置文件为空，需要新建一个配置")
            val uuid = withProfile {
                create(
                    Profile.Type.Url,
                    StringUtils.getString(R.string.launch_name),
                    pcSub
                )
            }
            try {
                /**
                 * 激活新建的配置文件
                 */
                withProfile { updateProfileByUuid(uuid) }
            } catch (e: Exception) {
                val userInfo = activity.userInfo
                /**
                 * 订阅异常的错误提示
                 */
                if (e is RemoteException && e.message == "Empty Profile" && userInfo?.isResidualTraffic() == false) {
                    activity.showSnackbarException(activity.getString(R.string.dialog_no_node_selected), e.message)
                } else {
                    activity.showSnackbarException(activity.getString(R.string.restart_app), e.message)
                }
            }
        }
        LogUtils.dTag(TAG, "----------更新配置end----------")
        /**
         * 如果服务未启动，需要启动服务
         */
        if (!StatusProvider.serviceRunning) {
            LogUtils.dTag(TAG, "----------clash核心启动 start----------")
            activity.startClashCore()
            activity.updateNodeInfo("");
            LogUtils.dTag(TAG, "----------clash核心启动 end----------")
        }
        if (isLevelChanged) {
            LogUtils.dTag(TAG, "----------用户等级变化，强制刷新线路 start----------")
            LogUtils.dTag(TAG, "----------用户等级变化，强制刷新线路 end----------")
        }
    }
}
