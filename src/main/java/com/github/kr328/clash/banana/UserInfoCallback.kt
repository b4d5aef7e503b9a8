/*
 * Handles the user-info reply. It parses the body as BaseResponse<UserInfo> via
 * UserInfoResponseToken. On code 200 it stores the new info on the activity and refreshes it,
 * flagging whether classX changed. Network failures and any exception in handling call the
 * optional onError.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.GsonUtils
import com.github.kr328.clash.banana.model.BaseResponse
import com.github.kr328.clash.banana.model.UserInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils

import java.io.IOException

import kotlin.Unit

import okhttp3.Call
import okhttp3.Response


class UserInfoCallback(private val activity: AccelerateActivity, private val onError: (()-> Unit)?, baseActivity: BaseBananaActivity
) : OkHttpUtils.MyNetCallImpl(baseActivity) {
    override fun failed(call: Call, e: IOException) {
        super.failed(call, e)
        onError?.invoke()
    }

    override fun success(response: Response, text: String) {
        try {
            super.success(response, text)
            // The TypeToken subclass keeps the generic argument that type erasure would otherwise
            // drop.
            val baseResponse = GsonUtils.getGson().fromJson<BaseResponse<UserInfo>>(text, UserInfoResponseToken().type)
            // Any other code is ignored without calling onError.
            if (baseResponse.code == 200) {
                val newUserInfo = baseResponse.data
                // On the first load there is no previous info, so it never counts as a change.
                val isClassChanged = if (activity.userInfo != null && newUserInfo.classX != activity.userInfo?.classX)
                    true
                else
                    false
                // The info is stored before updateUserInfo runs, so the refresh sees the new
                // values.
                activity.userInfo = newUserInfo
                activity.updateUserInfo(isClassChanged)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            onError?.invoke()
        }
    }
}
