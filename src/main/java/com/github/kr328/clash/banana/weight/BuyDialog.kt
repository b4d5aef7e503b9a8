/*
 * Shows a full-width dialog pinned to the bottom of the screen that displays the item's price and
 * lets the user pick a payment method. Each method row is shown or hidden based on
 * MainApplication.newNoticeInfo?.payments. A tap on a row dismisses the dialog and hands a fixed
 * type string to onPayTypeClickListener. The whole view is built in onCreate, which Dialog runs
 * when the dialog is first created.
 */
package com.github.kr328.clash.banana.weight

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bananago.abcvpn.R
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.model.ShopInfo

/**
 * @description: 购买支付方式
 */

class BuyDialog(context: Context, val shopInfo: ShopInfo, val onPayTypeClickListener: (type:String) -> Unit) : Dialog(context,R.style.DefaultDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = View.inflate(context, R.layout.dialog_buy, null)
        view.findViewById<TextView>(R.id.tvPrice).text = shopInfo.price
        val flAlipay = view.findViewById<FrameLayout>(R.id.flAlipay)
        // When newNoticeInfo, payments or isAlipay is null, the elvis default of true keeps Alipay
        // visible; only an explicit false hides it, and WeChat below follows the same rule.
        flAlipay.visibility = if (MainApplication.newNoticeInfo?.payments?.isAlipay ?: true) View.VISIBLE else View.GONE
        flAlipay.setOnClickListener {
            dismiss()
            // Dismiss comes first, so the dialog is already closing when the caller starts the
            // "alipay" payment.
            onPayTypeClickListener.invoke("alipay")
        }

        val flWechat = view.findViewById<FrameLayout>(R.id.flWechat)
        flWechat.visibility = if (MainApplication.newNoticeInfo?.payments?.isWechat ?: true) View.VISIBLE else View.GONE
        flWechat.setOnClickListener {
            dismiss()
            onPayTypeClickListener.invoke("wechat")
        }

        val flCreditCard = view.findViewById<FrameLayout>(R.id.flCreditCard)
        // Unlike Alipay and WeChat, credit card defaults to hidden: it shows only when isCredit is
        // true, and crypto below follows the same rule.
        flCreditCard.visibility = if (MainApplication.newNoticeInfo?.payments?.isCredit ?: false) View.VISIBLE else View.GONE
        flCreditCard.setOnClickListener {
            dismiss()
            onPayTypeClickListener.invoke("credit")
        }

        val flVirtualCoin = view.findViewById<FrameLayout>(R.id.flVirtualCoin)
        flVirtualCoin.visibility = if (MainApplication.newNoticeInfo?.payments?.isCrypto ?: false) View.VISIBLE else View.GONE
        flVirtualCoin.setOnClickListener {
            dismiss()
            onPayTypeClickListener.invoke("crypto")
        }

        // Closing does not call onPayTypeClickListener.
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            dismiss()
        }
        setContentView(view)
        val window: Window? = window
        window?.let {
            val attributes = it.attributes
            attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes?.gravity = Gravity.BOTTOM
        }
        setCancelable(true)//任意按键退出
        setCanceledOnTouchOutside(true)//触摸弹框外围可退出
    }
}
