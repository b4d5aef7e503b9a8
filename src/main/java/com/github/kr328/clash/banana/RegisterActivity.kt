/*
 * Runs the account registration screen: it validates the form, posts it to the register endpoint,
 * and on success can log the user straight in. The email-code button posts to the send endpoint
 * and, once the server accepts, drives a 60-second countdown through the Handler, which alone
 * re-enables the button. Whether an email code row is shown, required and sent is decided once in
 * initView from MainApplication.newNoticeInfo and read later by onRegisterClick. Focus changes on
 * the edit fields all go through onFocusChange, which swaps backgrounds on the views listed in
 * inputIds. A successful login after registering opens AccelerateActivity and finishes both this
 * screen and any open LoginActivity.
 */
package com.github.kr328.clash.banana

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.load.HttpException
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.BaseResponse
import com.github.kr328.clash.banana.model.UserInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.banana.utils.OkHttpUtils.CallbackWithDialog
import com.github.kr328.clash.design.preference.getLinkUrl
import com.github.kr328.clash.design.preference.loginUrl
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashMap
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.Call
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own focus listener, so one onFocusChange handles the highlight for all five
 * edit fields wired in initListener.
 */
class RegisterActivity : BaseBananaActivity(), View.OnFocusChangeListener {

    private val TAG = "RegisterActivity"

    /**
     * Set only in initView; when false the email code row stays hidden, an empty code is accepted
     * and no emailcode field is posted.
     */
    private var isEmailCheckEnable: Boolean = false  // 默认不显示邮箱验证

    /**
     * False means the field is masked; each flag is flipped after its click handler applies the
     * opposite state.
     */
    private var isPassableVisible = false
    private var isConfirmPassableVisible = false

    /**
     * For the password, confirm and email-code inputs these are the container ids rather than the
     * edit texts, so onFocusChange must map those edit text ids to these before comparing.
     */
    private var inputIds = arrayOf(R.id.etNickname, R.id.etInvivateCode, R.id.etEmail, R.id.llPassword, R.id.llConfirmPassword, R.id.llEmailCheck) // 输入框

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initListener() {
        etNickname.onFocusChangeListener = this
        etEmail.onFocusChangeListener = this
        etEmailCheck.onFocusChangeListener = this
        etPassword.onFocusChangeListener = this
        etConfirmPassword.onFocusChangeListener = this
        tvEmailCode.setOnClickListener {
            val email = etEmail.text.toString().trim()
            if (email.isEmpty()) {
                showSnackbarException(StringUtils.getString(R.string.register_email_empty))
                return@setOnClickListener
            }

            if (email.isEmpty() || !Pattern.matches("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*\$", email)) {
                showSnackbarException(StringUtils.getString(R.string.register_email_malformed))
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(this)
            val map: MutableMap<String, String> = HashMap()
            map["email"] = email

            val url = getLinkUrl("/auth/send")
            // CallbackWithDialog is given the activity and the "sending code" text, and both
            // overrides call super first before showing their own result.
            OkHttpUtils.postDataAsynToNet(url, map, object : CallbackWithDialog(mActivity, StringUtils.getString(R.string.sending_code)) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    showSnackbarException(StringUtils.getString(R.string.network_error))
                }

                override fun success(response: Response, responseStr: String) {
                    super.success(response, responseStr)
                    try {
                        val json = JSONObject(responseStr)
                        // A missing or non-integer "ret" throws JSONException and falls to the
                        // network_error snackbar below.
                        val ret = json.getInt("ret")
                        var msg = json.optString("msg")
                        // An absent or empty server message is replaced with the generic
                        // email-code error text.
                        if (msg.isNullOrEmpty()) {
                            msg = StringUtils.getString(R.string.email_code_error)
                        }
                        // Only ret == 1 starts the countdown; the button stays disabled until the
                        // handler counts down to zero.
                        if (ret == 1) {
                            tvEmailCode.isEnabled = false
                            handler.sendEmptyMessage(0)
                        }
                        // The server message is shown whether the send succeeded or failed.
                        showSnackbarException(msg)
                    } catch (e: JSONException) {
                        showSnackbarException(StringUtils.getString(R.string.network_error))
                    }
                }

            }, true)
        }
        ivPassVisiable.setOnClickListener {
            if (isPassableVisible) {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                // Changing the transformation method moves the caret, so it is put back at the end
                // of the text.
                etPassword.setSelection(etPassword.text.length)
                ivPassVisiable.setImageResource(R.drawable.view_off)
            } else {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPassword.setSelection(etPassword.text.length)
                ivPassVisiable.setImageResource(R.drawable.view_on)
            }
            isPassableVisible = !isPassableVisible
        }
        ivConfirmPassVisiable.setOnClickListener {
            if (isConfirmPassableVisible) {
                etConfirmPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                etConfirmPassword.setSelection(etConfirmPassword.text.length)
                ivConfirmPassVisiable.setImageResource(R.drawable.view_off)
            } else {
                etConfirmPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etConfirmPassword.setSelection(etConfirmPassword.text.length)
                ivConfirmPassVisiable.setImageResource(R.drawable.view_on)
            }
            isConfirmPassableVisible = !isConfirmPassableVisible
        }
    }

    override fun initView() {
        val noticeInfo = MainApplication.newNoticeInfo
        // A null notice info is treated as email verification being off.
        isEmailCheckEnable = noticeInfo?.isEmail_verify ?: false
        llEmailCode.visibility = if (isEmailCheckEnable) View.VISIBLE else View.GONE
        // The click span applies to the last appended text
        SpanUtils.with(tvTermService)
            .append(getString(R.string.term_of_service))
            .append(getString(R.string.term_of_service1))
            .setClickSpan(ColorUtils.getColor(R.color.themeColor), false) {
                // The clickable second part of the terms text opens BrowserActivity on the
                // terms-of-service link.
                startActivity(Intent(mActivity, BrowserActivity::class.java).apply {
                    putExtra("url", getLinkUrl("/tos"))
                })
            }
            .create()
    }


    /**
     * Seconds left in the countdown, reset to 60 when it reaches zero so the next send starts a
     * full cycle.
     */
    private var time = 60
    private val handler: Handler = object : Handler() {
        @SuppressLint("HandlerLeak")
        override fun handleMessage(msg: Message) {
            // Trace: the first message shows "60s" and leaves time at 59; one second later "59s"
            // appears, and so on. After "1s", time is 0, and the next message a second later
            // restores the button label.
            if (time > 0) {
                tvEmailCode.text = (time--).toString() + "s"
                sendEmptyMessageDelayed(0, 1000)
            } else {
                time = 60
                tvEmailCode.isEnabled = true
                tvEmailCode.text = StringUtils.getString(R.string.register_get_email_code)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the pending delayed message stops the countdown from touching views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        v?.let {
            // hasFocus is not checked, so the reported view is highlighted whether it gained or
            // lost focus.
            var currId = v.id

            if (currId == etEmailCheck.id) {
                currId = llEmailCheck.id
            } else if (currId == etPassword.id) {
                currId = llPassword.id
            } else if (currId == etConfirmPassword.id) {
                currId = llConfirmPassword.id
            }

            // Example: focusing etPassword maps to llPassword, which gets the selected shape, and
            // the other five ids are reset to the default shape.
            for (inputId in inputIds) {
                val view = findViewById<View>(inputId)
                if (inputId == currId) {
                    view.setBackgroundResource(R.drawable.shape_phone_edit_selected)
                } else {
                    view.setBackgroundResource(R.drawable.shape_phone_edit_default)
                }
            }
        }
    }

    /**
     * 注册请求
     */
    fun onRegisterClick(view: View) {
        // Fields are read and trimmed, so leading and trailing spaces are dropped from the
        // password before it is checked and sent.
        val name = etNickname.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val password = etPassword.text.toString().trim()
        val confirmPassword = etConfirmPassword.text.toString().trim()
        val emailCode = etEmailCheck.text.toString().trim()
        val inviteCode = etInvivateCode.text.toString().trim().let {
            // An empty invite code is sent as "0" instead of an empty value.
            if (TextUtils.isEmpty(it)) "0" else it
        }

        // Checks run in form order, and only the first failing one shows a snackbar before
        // returning.
        if (name.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_nickname_empty))
            return
        }
        if (email.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_email_empty))
            return
        }

        // The email code is mandatory only when verification was enabled in initView.
        if (isEmailCheckEnable && emailCode.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_email_code_empty))
            return
        }
        if (password.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_password_empty))
            return
        }
        if (confirmPassword.isEmpty()) {
            showSnackbarException(StringUtils.getString(R.string.register_confirm_password_empty))
            return
        }
        // Compared after trimming, so "abc " and "abc" count as matching.
        if (password != confirmPassword) {
            showSnackbarException(StringUtils.getString(R.string.password_not_common))
            return
        }
        KeyboardUtils.hideSoftInput(this)

        val map: MutableMap<String, String> = HashMap()
        // Each registration also carries the device's unique id.
        map["device_id"] = DeviceUtils.getUniqueDeviceId()
        map["name"] = name
        map["email"] = email
        map["passwd"] = password
        map["repasswd"] = confirmPassword
        map["code"] = inviteCode
        // The emailcode key is added only with verification on, matching the check above.
        if (isEmailCheckEnable) map["emailcode"] = emailCode

        val url = getLinkUrl("/auth/register")
        OkHttpUtils.postDataAsynToNet(url, map, object : CallbackWithDialog(mActivity, StringUtils.getString(R.string.registing)) {
            override fun failed(call: Call, e: IOException) {
                super.failed(call, e)
                if (e is ConnectException || e is SocketTimeoutException || e is UnknownHostException || e is HttpException) {
                    // Shows the exception's message, falling back to the network_error text when
                    // it has none.
                    ToastUtils.showShort(e?.message ?: StringUtils.getString(R.string.network_error))
                } else {
                    ToastUtils.showShort(e?.message ?: StringUtils.getString(R.string.network_error))
                }
            }

            override fun success(response: Response, responseStr: String) {
                super.success(response, responseStr)
                try {
                    LogUtils.d("LoginActivity", "注册返回值：$responseStr")
                    val json = JSONObject(responseStr)
                    val ret = json.getInt("ret")
                    val msg = json.optString("msg")
                    // On success the isFirstRegister preference is stored before the dialog
                    // appears; the dialog cannot be dismissed by back or outside taps, and Cancel
                    // just closes it and leaves the user here.
                    if (ret == 1) {
                        SPUtils.getInstance().put("isFirstRegister", true)
                        AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.tips))
                            .setMessage(R.string.register_success_go_login)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok) { dialog, which ->
                                val email = etEmail.text.toString().trim()
                                val password = etPassword.text.toString().trim()
                                // Email and password are re-read when OK is tapped, so any edit
                                // made after registering goes into the login request.
                                KeyboardUtils.hideSoftInput(this@RegisterActivity)
                                val map: MutableMap<String, String> = HashMap()
                                map["username"] = email
                                map["password"] = password
                                // The login request uses the email as the username.
                                val url = loginUrl
                                OkHttpUtils.postDataAsynToNet(url, map, object : CallbackWithDialog(this@RegisterActivity.mActivity, StringUtils.getString(R.string.logining)) {
                                    override fun failed(call: Call, e: IOException) {
                                        super.failed(call, e)
                                        showSnackbarException(StringUtils.getString(R.string.network_error))
                                    }

                                    override fun success(response: Response, responseStr: String) {
                                        super.success(response, responseStr)
                                        try {
                                            LogUtils.d(TAG, "登录返回值：$responseStr")
                                            val userInfoBase = GsonUtils.getGson().fromJson<BaseResponse<UserInfo>>(responseStr, object : TypeToken<BaseResponse<UserInfo>>() {}.type)
                                            // The login reply is parsed as BaseResponse with code
                                            // and info, a different shape from the register
                                            // reply's ret and msg fields.
                                            if (userInfoBase.code == 200) {
                                                SPUtils.getInstance().put("username", email)
                                                val intent = Intent(mActivity, AccelerateActivity::class.java).apply {
                                                    putExtra("userInfo", userInfoBase.data)
                                                }
                                                startActivity(intent)
                                                // This screen finishes first, then every
                                                // LoginActivity still on the activity list is
                                                // closed, so Back from AccelerateActivity does not
                                                // return to either screen.
                                                finish()
                                                // 关闭登录页面
                                                for (activity in ActivityUtils.getActivityList()) {
                                                    if (activity.javaClass == LoginActivity::class.java) {
                                                        activity.finish()
                                                        // 取消finish动画
                                                        activity.overridePendingTransition(0, 0)
                                                    }
                                                }
                                            }
                                            // The info text is shown whether or not the login
                                            // succeeded.
                                            ToastUtils.showShort(userInfoBase.info)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // Any parse or runtime failure in the login reply ends
                                            // here, with only a generic network error shown.
                                            ToastUtils.showShort(R.string.network_error)
                                        }
                                    }

                                }, true)
                            }
                            .show()
                    } else {
                        showSnackbarException(msg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A register reply that is not valid JSON, or has no integer ret, shows the
                    // parser's message.
                    showSnackbarException(e.message ?: getString(R.string.network_error))
                }
            }
        }, true)
    }

    fun onUserLoginClick(view: View) {
        // Going back to login just finishes this screen and returns to whatever screen opened it.
        finish()
    }
}
