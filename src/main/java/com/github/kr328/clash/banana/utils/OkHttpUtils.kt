/*
 * Wraps one configured OkHttp client for the app's GET and POST calls, and adds version and
 * channel headers to each request. A cookie jar saves selected cookies from the login response
 * into SPUtils. It replays stored cookies through getLocalCookie() on a fixed set of endpoints.
 * Asynchronous calls read the body on OkHttp's worker thread, then Base64-decode it and pass it
 * through RC4Base(), unless the URL is on an exemption list. The outcome is then posted to the
 * main thread through a MyNetCall. MyNetCallImpl turns a 401 or 403, from either the HTTP status
 * or a JSON code field, into a relogin dialog, and CallbackWithDialog wraps one request in a
 * progress dialog.
 */
package com.github.kr328.clash.banana.utils

import android.app.Activity
import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.load.HttpException
import com.github.kr328.clash.banana.LoginActivity
import com.github.kr328.clash.design.preference.buyGoodResultUrl
import com.github.kr328.clash.design.preference.buyGoodUrl
import com.github.kr328.clash.design.preference.configUrl
import com.github.kr328.clash.design.preference.curDomain
import com.github.kr328.clash.design.preference.getLinkUrl
import com.github.kr328.clash.design.preference.loginUrl
import com.github.kr328.clash.design.preference.onlineUrl
import com.github.kr328.clash.design.preference.shareInfoUrl
import com.github.kr328.clash.design.preference.shopUrl
import com.github.kr328.clash.design.preference.userInfoUrl
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpUtils {
    /**
     * Built once in init and shared by every request, so the timeouts, logging and cookie jar
     * apply to all three request methods.
     */
    private val mOkHttpClient: OkHttpClient
    /**
     * Resolved on first access and then cached; if getChannel() returns null at that point, the !!
     * throws while the first request is being built.
     */
    val channel: String by lazy {
        ChannelUtils.getChannel()!!
    }

    init {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        // Each phase gets 10 seconds, so a stalled connect, read or write ends in onFailure with
        // an IOException.
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        builder.addNetworkInterceptor(loggingInterceptor)
        builder.cookieJar(object : CookieJar {
            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                val cookies: MutableList<Cookie> = ArrayList()
                // Matching uses the full URL string. The equality checks below only hit when the
                // URL, including any query string, is exactly equal. The startsWith checks also
                // cover URLs with more path or query after the prefix.
                val requestUrl: String = url.toUrl().toString()
                // Example: userInfoUrl gets the stored cookies, but userInfoUrl followed by
                // "?page=2" gets none, while buyGoodUrl followed by any suffix does.
                if (requestUrl == "$curDomain/v1/link" || requestUrl == userInfoUrl || requestUrl == onlineUrl || requestUrl == getLinkUrl("/user/apicheckin") || requestUrl == getLinkUrl(
                        "/user/api"
                    ) || requestUrl == shopUrl || requestUrl.startsWith(
                        buyGoodUrl
                    ) || requestUrl.startsWith(buyGoodResultUrl) || requestUrl.startsWith(
                        shareInfoUrl
                    ) || requestUrl.startsWith(getLinkUrl("/api/v2/public"))
                ) {
                    cookies.addAll(getLocalCookie())
                }
                // An empty list means the request goes out with no Cookie header from this jar.
                return cookies
            }

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                val requestUrl = url.toUrl().toString()
                // Only cookies set by a response from exactly loginUrl are persisted. Cookies from
                // any other response are dropped, since this jar keeps nothing in memory.
                if (requestUrl == loginUrl) {
                    cookies.forEach { cookie ->
                        when {
                            // Names are matched by prefix and the first matching branch wins, so
                            // cookies named "uid" or "uid_x" both land in cookie_uid. Each stored
                            // value has a companion _domain key holding the cookie's domain. A
                            // later cookie with the same prefix in the same response overwrites
                            // the earlier one.
                            cookie.name.startsWith("uid") -> {
                                SPUtils.getInstance().put("cookie_uid", cookie.value, false)
                                SPUtils.getInstance().put("cookie_uid_domain", cookie.domain, false)
                            }
                            cookie.name.startsWith("email") -> {
                                SPUtils.getInstance().put("cookie_email", cookie.value, false)
                                SPUtils.getInstance()
                                    .put("cookie_email_domain", cookie.domain, false)
                            }
                            cookie.name.startsWith("key") -> {
                                SPUtils.getInstance().put("cookie_key", cookie.value, false)
                                SPUtils.getInstance().put("cookie_key_domain", cookie.domain, false)
                            }
                            cookie.name.startsWith("ip") -> {
                                SPUtils.getInstance().put("cookie_ip", cookie.value, false)
                                SPUtils.getInstance().put("cookie_ip_domain", cookie.domain, false)
                            }
                            // Names that match none of the five prefixes are ignored.
                            cookie.name.startsWith("expire_in") -> {
                                SPUtils.getInstance().put("cookie_expire_in", cookie.value, false)
                                SPUtils.getInstance()
                                    .put("cookie_expire_in_domain", cookie.domain, false)
                            }
                        }
                    }
                }
            }
        })
        // The cookie jar is installed before build, so every call made through this client passes
        // through it.
        mOkHttpClient = builder.build()
    }

    /**
     * Callback contract for the async methods. Both methods are invoked on the main thread via
     * handler, so implementations may touch views.
     */
    interface MyNetCall {
        fun failed(call: Call, e: IOException)
        /**
         * result is the body text, already decoded when the URL needs it. The body of response has
         * been consumed by then, so implementations should read result.
         */
        fun success(response: Response, result: String)
    }

    /**
     * Holds the Activity only to build AlertDialogs. Subclasses override these methods and call
     * super to keep the relogin handling.
     */
    abstract class MyNetCallImpl constructor(private val mActivity: Activity) : MyNetCall {

        override fun failed(call: Call, e: IOException) {
            // Any exception while building or showing the dialog, for example on an Activity that
            // is gone, is swallowed so the callback does not throw.
            try {
                // Only the HttpException built in the non-successful-response branch carries a
                // status code. Network errors and decode failures are plain IOExceptions and show
                // nothing here.
                if (e is HttpException && (e.statusCode == 401 || e.statusCode == 403)) {
                    val builder = AlertDialog.Builder(mActivity)
                    builder.setTitle(R.string.tips)
                    builder.setMessage(R.string.relogin)
                    builder.setCancelable(false)
                    // Confirming clears all SPUtils data, including the saved login cookies,
                    // closes every activity and opens LoginActivity. Because the dialog is not
                    // cancelable, this button is the only way out.
                    builder.setPositiveButton(R.string.ok) { _, _ ->
                        SPUtils.getInstance().clear()
                        ActivityUtils.finishAllActivities()
                        ActivityUtils.startActivity(LoginActivity::class.java)
                    }
                    builder.show()
                }
            } catch (e1: Exception) {
            }
        }

        override fun success(response: Response, result: String) {
            try {
                // Expects a JSON object with an integer code field. A body that is not JSON, is
                // not an object, or lacks code throws here; the exception is swallowed and the
                // response is left as normal.
                val json = JsonParser.parseString(result)
                val code = json.asJsonObject["code"].asInt
                // A 401 or 403 in the code field triggers the same relogin flow as an HTTP 401 or
                // 403, even when the HTTP status was 2xx.
                if (code == 401 || code == 403) {
                    val builder = AlertDialog.Builder(mActivity)
                    builder.setTitle(R.string.tips)
                    builder.setMessage(R.string.relogin)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.ok) { _, _ ->
                        SPUtils.getInstance().clear()
                        ActivityUtils.finishAllActivities()
                        ActivityUtils.startActivity(LoginActivity::class.java)
                    }
                    builder.show()
                }
            } catch (e: Exception) {
            }
        }
    }

    open class CallbackWithDialog :
        MyNetCallImpl {
        /**
         * Null when the Activity was finishing at construction time, or once the request has
         * completed.
         */
        private var dialog: ProgressDialog? = null

        /**
         * The dialog is shown as soon as the callback is constructed, so create it right before
         * starting the request. It cannot be dismissed by touch or back.
         */
        constructor(activity: Activity, tips: String) : super(activity) {
            if (!activity.isFinishing) {
                val progressDialog = ProgressDialog(activity).apply {
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setMessage(tips)
                    show()
                }
                dialog = progressDialog
            }
        }

        override fun failed(call: Call, e: IOException) {
            // super runs first, so any relogin dialog is raised before the progress dialog goes
            // away. Nulling dialog makes a second call do nothing.
            super.failed(call, e)
            dialog?.dismiss()
            dialog = null
        }

        override fun success(response: Response, result: String) {
            super.success(response, result)
            dialog?.dismiss()
            dialog = null
        }
    }

    /**
     * Bound to the main Looper, so every post below moves callback calls off OkHttp's worker
     * thread onto the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * GETs url asynchronously with the version and channel headers. The outcome arrives on the
     * main thread through callback.
     */
    fun getDataAsynFromNet(
        url: String,
        callback: MyNetCall?
    ) {
        //创建一个Request
        val request: Request = Request.Builder().get().url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .addHeader("channel", channel)
            .build()

        //new call
        val call = mOkHttpClient.newCall(request)
        //请求加入调度
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network-level failures such as timeouts or unreachable hosts are passed through
                // unchanged.
                handler.post { callback!!.failed(call, e) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // string() reads the whole body into memory and closes it. A missing body
                    // becomes an empty string, which then follows the same branch as any other
                    // body.
                    val originResult = response.body?.string() ?: ""
                    // The URL is taken from the built request, not the response, so a redirect
                    // does not change which branch is chosen.
                    val requestUrl = request.url.toUrl().toString()
                    LogUtils.d("OkhttpUtil", "url:$requestUrl;originResult: $originResult")
                    // URLs not on this exemption list are treated as encoded: the body is
                    // Base64-decoded, run through RC4Base() and read as UTF-8. Listed URLs,
                    // matched exactly or by prefix, receive the raw body.
                    if (requestUrl != configUrl && requestUrl != getLinkUrl("/user/apicheckin") && requestUrl != getLinkUrl(
                            "/auth/register"
                        ) && requestUrl != getLinkUrl("/user/api") && requestUrl != getLinkUrl(
                            "/auth/send"
                        ) && requestUrl != getLinkUrl("/v1/config") && requestUrl != shopUrl && !requestUrl.startsWith(
                            buyGoodUrl
                        ) && !requestUrl.startsWith(buyGoodResultUrl) && !requestUrl.startsWith(
                            shareInfoUrl
                        ) && !requestUrl.startsWith(
                            shareInfoUrl
                        ) && !requestUrl.startsWith(getLinkUrl("/api/v2/public"))
                    ) {
                        try {
                            // Any exception during decoding, for example a body that is not valid
                            // Base64, is turned into an IOException and reported through failed
                            // instead of success.
                            val decodeResult =
                                Base64.decode(originResult, Base64.DEFAULT).RC4Base().toString(Charsets.UTF_8)
                            handler.post { callback!!.success(response, decodeResult) }
                            LogUtils.d("OkhttpUtil", "url:$requestUrl decodeResult :$decodeResult")
                        } catch (e: Exception) {
                            handler.post {
                                val exception = IOException("接口返回值解析失败")
                                callback!!.failed(call, exception)
                            }
                        }
                    } else {
                        // Exempt URLs receive the body text exactly as read.
                        handler.post { callback!!.success(response, originResult) }
                    }
                } else {
                    // The body is closed unread. The status code is read from response inside the
                    // posted block, and it is still available after close.
                    response.close()
                    handler.post {
                        // Carries the HTTP status so that MyNetCallImpl.failed can detect 401 and
                        // 403.
                        val exception = HttpException("response is error", response.code)
                        callback!!.failed(call, exception)
                    }
                }
            }
        })
    }

    /**
     * Blocks the calling thread until the response arrives, so it must not run on the main thread,
     * where Android rejects network calls. The raw Response is returned with no decoding or status
     * check, and the caller must close it. The cookie jar still applies.
     */
    fun getDataSynFromNet(
        url: String
    ): Response {
        //创建一个Request
        val request: Request = Request.Builder().get().url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .addHeader("channel", channel)
            .build()

        //new call
        val call = mOkHttpClient.newCall(request)
        //请求加入调度
        return call.execute()
    }

    /**
     * POSTs params asynchronously. Response handling matches getDataAsynFromNet, including the
     * decode exemption list and delivery on the main thread.
     */
    fun postDataAsynToNet(
        url: String,
        params: Map<String, String>,
        callback: MyNetCall,
        jsonPost: Boolean = false
    ) {
        // Example: params {"a":"1","b":"2"} become the JSON body {"a":"1","b":"2"} when jsonPost
        // is true, or the form body a=1&b=2 otherwise.
        val requestBody = if (jsonPost) {
            val jsonStr: String = GsonUtils.getGson().toJson(params)
            jsonStr.toRequestBody("application/json".toMediaTypeOrNull())
        } else {
            val builder: FormBody.Builder = FormBody.Builder()
            for (key in params.keys) {
                // Each key comes from the map's own key set and the values are non-null String, so
                // the !! finds a value here.
                builder.add(key, params[key]!!)
            }
            builder.build()
        }

        //创建一个Request
        val request: Request = Request.Builder().post(requestBody).url(url)
            .addHeader("version_name", AppUtils.getAppVersionName())
            .addHeader("version_code", AppUtils.getAppVersionCode().toString())
            .addHeader("channel", channel)
            .build()
        //new call
        val call = mOkHttpClient.newCall(request)
        //请求加入调度
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Timeouts and connection errors reach failed unchanged, on the main thread.
                handler.post { callback.failed(call, e) }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val originResult = response.body?.string() ?: ""
                    val requestUrl = request.url.toUrl().toString()
                    LogUtils.d("OkhttpUtil", "url:$requestUrl;originResult: $originResult")
                    // Uses the same exemption list as the GET path; a URL is decoded only if it
                    // matches none of these entries.
                    if (requestUrl != configUrl && requestUrl != getLinkUrl("/user/apicheckin") && requestUrl != getLinkUrl(
                            "/auth/register"
                        ) && requestUrl != getLinkUrl("/user/api") && requestUrl != getLinkUrl(
                            "/auth/send"
                        ) && requestUrl != getLinkUrl("/v1/config") && requestUrl != shopUrl && !requestUrl.startsWith(
                            buyGoodUrl
                        ) && !requestUrl.startsWith(buyGoodResultUrl) && !requestUrl.startsWith(
                            shareInfoUrl
                        ) && !requestUrl.startsWith(
                            shareInfoUrl
                        ) && !requestUrl.startsWith(getLinkUrl("/api/v2/public"))
                    ) {
                        try {
                            // Decode failures become an IOException for failed, so a
                            // CallbackWithDialog still dismisses its dialog.
                            val decodeResult =
                                Base64.decode(originResult, Base64.DEFAULT).RC4Base().toString(Charsets.UTF_8)
                            handler.post { callback.success(response, decodeResult) }
                            LogUtils.d("OkhttpUtil", "url:$requestUrl decodeResult :$decodeResult")
                        } catch (e: Exception) {
                            handler.post {
                                val exception = IOException("接口返回值解析失败")
                                callback.failed(call, exception)
                            }
                        }
                    } else {
                        handler.post { callback.success(response, originResult) }
                    }
                } else {
                    response.close()
                    handler.post {
                        // This is the same status-carrying exception as on the GET path, so a 401
                        // or 403 on a POST also triggers relogin.
                        val exception = HttpException("response is error", response.code)
                        callback.failed(call, exception)
                    }
                }
            }
        })
    }
}
