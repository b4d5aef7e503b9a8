/*
 * Shows an HTTP call's outcome as a snackbar on AccelerateActivity: the reply's "msg" field, or
 * the network_error string otherwise.
 */
package com.github.kr328.clash.banana

import com.bananago.abcvpn.R
import com.github.kr328.clash.banana.utils.OkHttpUtils

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONObject

class AccelerateActivitySignCallback(
    private val activity: AccelerateActivity
) : OkHttpUtils.MyNetCall {
    override fun success(response: Response, body: String) {
        try {
            val json = JSONObject(body)
            activity.showSnackbarException(json.getString("msg"), null)
        } catch (e: Exception) {
            activity.showSnackbarException(activity.getString(R.string.network_error), null)
        }
    }

    /**
     * Transport failures show the same text.
     */
    override fun failed(call: Call, e: IOException) {
        activity.showSnackbarException(activity.getString(R.string.network_error), null)
    }
}
