/*
 * Handles the config request's result. When the text parses, its JSON object is stored in
 * MainApplication.config. A network failure or a parse error calls getConfig again until the
 * shared retryConfigTime counter runs out.
 */
package com.github.kr328.clash.banana

import com.blankj.utilcode.util.LogUtils
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

class SplashActivityConfigCallback(
    private val activity: SplashActivity
) : OkHttpUtils.MyNetCall {
    override fun failed(call: Call, e: IOException) {
        // The post-decrement tests the old value. Starting from 3, retries happen at 3, 2 and 1,
        // and at 0 the failure is logged.
        if (SplashActivity.retryConfigTime-- > 0) {
            activity.getConfig()
        } else {
            LogUtils.dTag("SplashActivity", "获取配置config失败:$e")
            LogUtils.dTag("SplashActivity", "-----获取配置config end-----")
        }
    }

    override fun success(response: Response, text: String) {
        try {
            LogUtils.dTag("SplashActivity", "获取配置config成功: $text")
            MainApplication.config = JsonParser.parseString(text).asJsonObject
            // Resets the shared counter so that a later request again gets three retries.
            SplashActivity.retryConfigTime = 3
        } catch (e: Exception) {
            if (SplashActivity.retryConfigTime-- > 0) {
                activity.getConfig()
            } else {
                LogUtils.dTag("SplashActivity", "获取配置config失败:$e")
                LogUtils.dTag("SplashActivity", "-----获取配置config end-----")
            }
        }
    }
}
