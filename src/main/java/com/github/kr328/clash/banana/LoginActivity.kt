/*
 * Signs a user in with a phone number or username and a password, then opens AccelerateActivity
 * with the returned user data. Two text watchers track whether each field is empty and feed
 * changeLoginButtonState, which enables the login button only when both have text. Focus listeners
 * switch the highlight styling between the two fields, and an eye icon toggles whether the
 * password is shown. onLoginClick checks the input again, posts it to loginUrl, parses the JSON
 * reply and saves the username only when the reply code is 200.
 */
package com.github.kr328.clash.banana

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.kr328.clash.banana.model.BaseResponse
import com.github.kr328.clash.banana.model.UserInfo
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.design.preference.curDomain
import com.github.kr328.clash.design.preference.loginUrl
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Response
import java.io.IOException
import java.io.Serializable
import java.util.HashMap

/**
 * Layout and listeners are supplied through the BaseBananaActivity hooks getLayoutId, initView and
 * initListener, and the click handlers below take a View argument.
 */
class LoginActivity : BaseBananaActivity() {

    /**
     * Both empty flags start as false, so the login button state depends on them only after each
     * field has fired its watcher at least once.
     */
    private var isPhoneEmpty = false
    private var isPasswordEmpty = false

    /**
     * Starts false, meaning the password is masked; each click on the eye icon flips it after
     * applying the opposite transformation.
     */
    private var isPassableVisible = false
    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        BarUtils.transparentStatusBar(this)
    }

    override fun initListener() {

        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit. Clearing the phone field sets the flag to true and disables
            // the login button at once.
            override fun afterTextChanged(s: Editable) {
                // A field holding only spaces counts as non-empty here, so the button stays
                // enabled; onLoginClick trims and rejects that case.
                isPhoneEmpty = s.isEmpty()

                changeLoginButtonState()
            }
        })

        findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                isPasswordEmpty = s.isEmpty()
                changeLoginButtonState()
            }
        })


        // Losing focus on the phone field paints the password box as selected, because focus is
        // assumed to move to the other field. The password listener mirrors this.
        findViewById<EditText>(R.id.etPhone).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){
                findViewById<EditText>(R.id.etPhone).setBackgroundResource(R.drawable.shape_phone_edit_selected)
                findViewById<TextView>(R.id.tvPhoneLine).setBackgroundColor(resources.getColor(R.color.themeColor))
                findViewById<LinearLayout>(R.id.llPassword).setBackgroundResource(R.drawable.shape_phone_edit_default)
                findViewById<TextView>(R.id.tvPasswordLine).setBackgroundColor(resources.getColor(R.color.subTitleColor))

            }else {
                findViewById<EditText>(R.id.etPhone).setBackgroundResource(R.drawable.shape_phone_edit_default)
                findViewById<TextView>(R.id.tvPhoneLine).setBackgroundColor(resources.getColor(R.color.subTitleColor))
                findViewById<LinearLayout>(R.id.llPassword).setBackgroundResource(R.drawable.shape_phone_edit_selected)
                findViewById<TextView>(R.id.tvPasswordLine).setBackgroundColor(resources.getColor(R.color.themeColor))

            }
        }

        findViewById<EditText>(R.id.etPassword).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus){
                findViewById<LinearLayout>(R.id.llPassword).setBackgroundResource(R.drawable.shape_phone_edit_selected)
                findViewById<TextView>(R.id.tvPasswordLine).setBackgroundColor(resources.getColor(R.color.themeColor))
                findViewById<EditText>(R.id.etPhone).setBackgroundResource(R.drawable.shape_phone_edit_default)
                findViewById<TextView>(R.id.tvPhoneLine).setBackgroundColor(resources.getColor(R.color.subTitleColor))

            }else{

                findViewById<LinearLayout>(R.id.llPassword).setBackgroundResource(R.drawable.shape_phone_edit_default)
                findViewById<TextView>(R.id.tvPasswordLine).setBackgroundColor(resources.getColor(R.color.subTitleColor))
                findViewById<EditText>(R.id.etPhone).setBackgroundResource(R.drawable.shape_phone_edit_selected)
                findViewById<TextView>(R.id.tvPhoneLine).setBackgroundColor(resources.getColor(R.color.themeColor))
            }
        }

        // On the first click isPassableVisible is false, so the else branch runs: the text becomes
        // readable and the icon shows view_on. A second click masks it again with view_off.
        findViewById<ImageView>(R.id.ivPassVisiable).setOnClickListener {
            if (isPassableVisible){
                findViewById<EditText>(R.id.etPassword).transformationMethod = PasswordTransformationMethod.getInstance();
                // Moves the cursor back to the end of the text, since swapping the transformation
                // method can reset the cursor position.
                findViewById<EditText>(R.id.etPassword).setSelection(findViewById<EditText>(R.id.etPassword).text.length);
                findViewById<ImageView>(R.id.ivPassVisiable).setImageResource(R.drawable.view_off)

            }else{
                findViewById<EditText>(R.id.etPassword).transformationMethod =
                    HideReturnsTransformationMethod.getInstance();
                findViewById<EditText>(R.id.etPassword).setSelection( findViewById<EditText>(R.id.etPassword).text.length);
                findViewById<ImageView>(R.id.ivPassVisiable).setImageResource(R.drawable.view_on)
            }

            isPassableVisible = !isPassableVisible
        }

        // Returns true so a long press on this view is consumed and does nothing further.
        findViewById<View>(R.id.viewEmpty).setOnLongClickListener { true }


    }

    /**
     * Called from both text watchers. Example: phone "138" and password empty means
     * isPasswordEmpty is true, so the button is disabled.
     */
    private fun changeLoginButtonState() {
        findViewById<TextView>(R.id.tvLogin).isEnabled = !isPasswordEmpty && !isPhoneEmpty
    }

    fun onUserRegisterClick(view: View) {
        startActivity(Intent(mActivity, RegisterActivity::class.java))
    }

    /**
     * Opens the password reset page in BrowserActivity by passing the address in the "url" extra,
     * built from curDomain.
     */
    fun onForegetPasswordClick(view: View) {
        //修改密码
        val intent = Intent(
            mActivity, BrowserActivity::class.java
        )
        intent.putExtra(
            "url",
            "${curDomain}/password/reset"
        )

        startActivity(intent)
    }

    /**
     * Reads both fields fresh instead of relying on the empty flags. Whitespace-only values stop
     * here with a toast and no request is sent.
     */
    fun onLoginClick(view: View) {
        val phone = findViewById<EditText>(R.id.etPhone).text.toString()
        val password = findViewById<EditText>(R.id.etPassword).text.toString()
        if (phone.trim().isEmpty()){
            ToastUtils.showShort(R.string.login_phone_empty)
            return
        }
        if (password.trim().isEmpty()){
            ToastUtils.showShort(R.string.login_password_empty)
            return
        }

        KeyboardUtils.hideSoftInput(this);
        // The phone field is sent under the "username" key, and the password is sent as typed,
        // without trimming.
        val param: MutableMap<String/*参数*/, String /*值*/> = HashMap()
        param["username"] = phone
        param["password"] = password
        // The callback gets a dialog context and the "logining" text. Both overrides call super
        // first, so the base callback's own handling runs before the toasts below.
        OkHttpUtils.postDataAsynToNet(loginUrl,param, object: OkHttpUtils.CallbackWithDialog(mActivity, StringUtils.getString(R.string.logining)){
            override fun failed(call: Call, e: IOException) {
                super.failed(call, e)
                //没网络或者服务器挂了
                ToastUtils.showShort(R.string.network_error)
            }

            override fun success(response: Response, body: String) {
                super.success(response, body)

                try {

                    LogUtils.d("LoginActivity", "登录返回值：$body")

                    // The body is parsed as BaseResponse<UserInfo>. A malformed body throws and is
                    // caught below, which shows the same network error toast used for IO failure.
                    val response =
                        GsonUtils.getGson().fromJson<BaseResponse<UserInfo>>(
                            body,
                            object : TypeToken<BaseResponse<UserInfo>>() {}.type
                        )

                    // Only code 200 stores the username and moves on. Any other code leaves the
                    // user on this screen, and only the server's info message is shown.
                    if (response.code == 200){
                        SPUtils.getInstance().put("username",phone)


                        val intent = Intent(mActivity,AccelerateActivity::class.java)
                        // data is cast to Serializable to fit in the Intent. If the cast fails,
                        // the catch block reports a network error.
                        intent.putExtra("userInfo",response.data as Serializable)
                        startActivity(intent)
                        finish()
                    }

                    // Runs for success and failure alike, so a successful login also shows the
                    // server's info text.
                    ToastUtils.showShort(response.info)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtils.showShort(R.string.network_error)
                }
            }
        }, true)

    }
}
