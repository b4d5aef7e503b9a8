/*
 * Runs a purchase screen that loads a product list from shopUrl in initData, shows it in a
 * RecyclerView under a banner header, and lets the user buy through BuyDialog. Tapping a product
 * row or the buy button opens the dialog, whose callback passes a payment type to purchase.
 * purchase posts to buyGoodUrl, stores the returned pid and opens BrowserActivity with the
 * returned url under request code 0. When that activity returns, onActivityResult posts the stored
 * type and pid to buyGoodResultUrl and shows the server's message. The fields type and pid are the
 * state shared between these two steps, so the result query runs only after a purchase response
 * has set both.
 */
package com.github.kr328.clash.banana

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.liuzhuang.rcimageview.RoundCornerImageView
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.kr328.clash.banana.model.ShopInfo
import com.github.kr328.clash.banana.model.ShopInfos
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.banana.weight.BuyDialog
import com.github.kr328.clash.design.preference.buyGoodResultUrl
import com.github.kr328.clash.design.preference.buyGoodUrl
import com.github.kr328.clash.design.preference.curDomain
import com.github.kr328.clash.design.preference.shopUrl
import com.google.gson.JsonParser
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

class PayActivity : BaseBananaActivity() {
    /**
     * Tag for the Log.d calls in onActivityResult.
     */
    val TAG = "PayActivity"
    /**
     * The adapter's data is typed as Any, so a click casts the row back to ShopInfo; the dialog
     * callback's argument is the payment type string handed on to purchase.
     */
    val shopInfoAdapter = ShopInfoAdapter().apply {
        setOnItemClickListener { adapter, _, position ->
            val shopInfo = adapter.data[position] as ShopInfo
            BuyDialog(this@PayActivity, shopInfo) {
                purchase(
                    it,
                    shopInfo
                )
            }.show()
        }
    }
    /**
     * type is written at the start of every purchase call, while pid is written only when the buy
     * response has code 0; onActivityResult needs both to be non-empty.
     */
    var type = ""
    var pid = ""

    /**
     * imageResources and texts are paired by index: banner position i shows image i and text i, so
     * texts needs at least as many entries as imageResources.
     */
    private val imageResources = listOf(R.drawable.bg_banner1, R.drawable.bg_banner2, R.drawable.bg_banner3)
    private val texts = listOf("支持所有当前主流的平台系统，您可以在几乎任何设备上使用", "采用最早安全的加密技术，仅需一键操作，军事级的机密技术将护航您的任何互联网访问", "对NETFLIX、HULU、HBO、ChatGPT、TikTOK等流媒体内容访问做了特殊优化，您将获得最佳观看使用体验")

    /**
     * Inflated once, on first access from the initData success callback; the banner is tied to
     * this activity's lifecycle through addBannerLifecycleObserver.
     */
    private val headerView: View by lazy {
        View.inflate(this@PayActivity, R.layout.layout_pay_header, null).apply {
            this.findViewById<Banner<Int, BannerImageAdapter>>(R.id.banner)
                .setAdapter(BannerImageAdapter(imageResources)).addBannerLifecycleObserver(this@PayActivity)

        }
    }

    /**
     * Posts the product id and price to buyGoodUrl with the payment type in the query string, then
     * acts on the JSON reply.
     */
    private fun purchase(type: String, shopInfo: ShopInfo) {
        this@PayActivity.type = type
        OkHttpUtils.postDataAsynToNet(
            "$buyGoodUrl?type=$type", mapOf(
                Pair("shopid", shopInfo.id.toString()),
                Pair("amount", shopInfo.price)
            ),
            object :
                OkHttpUtils.CallbackWithDialog(this@PayActivity, StringUtils.getString(R.string.loading)) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    ToastUtils.showShort("请求支付失败，请重试")
                }

                override fun success(response: Response, string: String) {
                    super.success(response, string)
                    // A non-2xx response produces no toast at all.
                    if (response.isSuccessful) {
                        try {
                            val json = JsonParser.parseString(string).asJsonObject

                            // A missing or mistyped field makes the get or as-call throw, which
                            // the catch below turns into the generic failure toast. Example:
                            // {"code":0,"type":"redirect","url":"u","pid":"42"} sets pid to "42"
                            // and opens the browser on "u".
                            if (json["code"].asInt == 0) {
                                val payType = json["type"].asString
                                val payUrl = json["url"].asString
                                pid = json["pid"].asString
                                // Both branches open BrowserActivity with request code 0, the code
                                // onActivityResult checks; any other type opens nothing, although
                                // pid is already set.
                                if (payType == "redirect") {
                                    //跳转
                                    val intent = Intent(mActivity, BrowserActivity::class.java)
                                    intent.putExtra("url", payUrl)
                                    startActivityForResult(intent, 0)
                                } else if (payType == "qrcode") {
                                    //扫码
                                    val intent = Intent(mActivity, BrowserActivity::class.java)
                                    intent.putExtra("url", payUrl)
                                    startActivityForResult(intent, 0)

                                }
                            } else {
                                // A non-zero code shows the server's own message.
                                ToastUtils.showShort(json["message"].asString)
                            }
                        } catch (e: Exception) {
                            ToastUtils.showShort("请求支付失败，请重试")
                        }
                    }
                }
            }, false
        )
    }

    override fun initListener() {
        // Tapping the title and tapping the back icon both close the screen.
        findViewById<TextView>(R.id.tvTitle).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvSubscribeInformation).setOnClickListener {
            // Opens the shop page of the current domain in the in-app browser, without waiting for
            // a result.
            val intent = Intent(mActivity, BrowserActivity::class.java)
            intent.putExtra("url", "$curDomain/user/shop#")
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tvBuy).setOnClickListener {
            // The shop list may still be empty if loading has not finished or failed
            val shopInfo = shopInfoAdapter.data.getOrNull(0) as ShopInfo? ?: return@setOnClickListener
            BuyDialog(this, shopInfo) {
                purchase(
                    it,
                    shopInfo
                )
            }.show()
        }
    }

    override fun initView() {
        BarUtils.transparentStatusBar(this)
        findViewById<RecyclerView>(R.id.rvShopInfo).adapter = shopInfoAdapter
    }


    /**
     * Only request code 0, the code purchase uses, triggers the result query; resultCode and data
     * are not read, so the query runs however the browser was closed.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 0) {
            // Skips the query when no purchase has set a payment type and pid.
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(pid)) {
                OkHttpUtils.postDataAsynToNet(
                    "$buyGoodResultUrl?type=${type}&pid=${pid}",
                    emptyMap(), object : OkHttpUtils.MyNetCall {
                        override fun success(response: Response, string: String) {
                            // A body that is not a JSON object with a message field is only
                            // logged, like a failed request.
                            try {
                                val json = JsonParser.parseString(string).asJsonObject
                                ToastUtils.showShort(json["message"].asString)
                            } catch (e: Exception) {
                                Log.d(TAG, "failed: ${e}")
                            }
                        }

                        // A network failure is only logged, with no message to the user.
                        override fun failed(call: Call, e: IOException) {
                            Log.d(TAG, "failed: ${e}")
                        }

                    }, false
                )
            }
        }

    }

    /**
     * Draws each ShopInfo row, highlighting the first product and pulling a per-month price and a
     * discount label out of its content text.
     */
    inner class ShopInfoAdapter :
        BaseQuickAdapter<Any, BaseViewHolder>(R.layout.layout_shop_item) {

        override fun convert(holder: BaseViewHolder, item: Any) {
            val shopInfo = item as ShopInfo
            // layoutPosition counts header rows, so headerLayoutCount is subtracted; with one
            // header, layoutPosition 1 becomes 0 and gets the selected style.
            when (holder.layoutPosition - headerLayoutCount) {
                0 -> {
                    holder.setBackgroundResource(R.id.llRoot, R.drawable.bg_buy_selected)
                    holder.setBackgroundResource(R.id.tvDiscount, R.drawable.bg_discount_selected)
                    holder.setTextColor(R.id.tvName, ColorUtils.getColor(R.color.white))
                    holder.setTextColor(R.id.tvPrice, ColorUtils.getColor(R.color.white))
                    holder.setTextColor(R.id.tvPriceOnceMonth, ColorUtils.getColor(R.color.white))
                    holder.setTextColor(R.id.tvPriceOnceMonthUnit, ColorUtils.getColor(R.color.white))
                    holder.setTextColor(R.id.tvPriceOnceMonthUnit1, ColorUtils.getColor(R.color.white))
                    holder.setTextColor(R.id.tvDiscount, ColorUtils.getColor(R.color.white))

                }
                else -> {
                    // Every style value is set again because holders are recycled, and a holder
                    // that last showed the first row would otherwise keep its white text.
                    holder.setBackgroundResource(R.id.llRoot, R.drawable.bg_buy_default)
                    holder.setBackgroundResource(R.id.tvDiscount, R.drawable.bg_discount)
                    holder.setTextColor(R.id.tvName, ColorUtils.getColor(R.color.color_333333))
                    holder.setTextColor(R.id.tvPrice, ColorUtils.getColor(R.color.color_333333))
                    holder.setTextColor(R.id.tvPriceOnceMonth, ColorUtils.getColor(R.color.themeColor))
                    holder.setTextColor(R.id.tvPriceOnceMonthUnit, ColorUtils.getColor(R.color.themeColor))
                    holder.setTextColor(R.id.tvPriceOnceMonthUnit1, ColorUtils.getColor(R.color.color_333333))
                    holder.setTextColor(R.id.tvDiscount, ColorUtils.getColor(R.color.themeColor))
                }
            }
            holder.setText(R.id.tvName, shopInfo.name)
            holder.setText(R.id.tvPrice, "¥" + shopInfo.price)
            var discount = ""
            var priceOnceMonth = ""
            // Example: "check-15元/月;check-8折购" gives the parts "15元/月" and "8折购", so
            // priceOnceMonth becomes "15元" and discount becomes "8折购". When several parts match,
            // the last one wins.
            shopInfo.getShopInfoContent()?.contentExtra?.let { contentExtraString ->
                contentExtraString.split(";").forEach {
                    val element = it.replace("check-", "")
                    if (element.contains("元/月")) {
                        priceOnceMonth = element.replace("/月", "")
                    }
                    if (element.contains("折购") || element.contains("%OFF")) {
                        discount = element
                    }
                }
            }
            // Falls back to a fixed label when no part matched as a discount.
            holder.setText(R.id.tvDiscount, discount.ifEmpty { "0折购,0%OFF" })
            // Hides the per-month row when no part held a monthly price.
            if (priceOnceMonth.isEmpty()) {
                holder.getView<View>(R.id.llPriceOnceMonth).visibility = View.GONE
            } else {
                holder.getView<View>(R.id.llPriceOnceMonth).visibility = View.VISIBLE
                holder.setText(R.id.tvPriceOnceMonth, priceOnceMonth)
            }
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_pay
    }

    override fun initData() {
        // Fetches the product list, parses it into ShopInfos with Gson and replaces the adapter's
        // data.
        OkHttpUtils.getDataAsynFromNet(shopUrl,
            object : OkHttpUtils.MyNetCallImpl(this) {
                override fun failed(call: Call, e: IOException) {
                    super.failed(call, e)
                    ToastUtils.showShort("未获取到商品信息")
                }

                override fun success(response: Response, string: String) {
                    super.success(response, string)
                    val shopInfos = GsonUtils.getGson().fromJson(string, ShopInfos::class.java)
                    shopInfoAdapter.setNewData(shopInfos.list.toMutableList<Any>())
                    // The header is attached only after the list has loaded, so the banner appears
                    // together with the products.
                    shopInfoAdapter.setHeaderView(headerView)
                }

            })

    }

    /**
     * Holds the image and caption views of one banner page from item_banner.
     */
    class BannerImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: RoundCornerImageView = view.findViewById(R.id.imageView)


        var textView: TextView = view.findViewById(R.id.tvTitle)

    }

    /**
     * An inner class, so onBindView can read the activity's texts list by position.
     */
    inner class BannerImageAdapter(dataList: List<Int>?) :
        BannerAdapter<Int, BannerImageHolder>(dataList) {
        override fun onBindView(
            holder: BannerImageHolder, data: Int, position: Int, size: Int
        ) {
            // data is a drawable resource id from imageResources, which Glide loads into the
            // rounded image view.
            Glide.with(holder.itemView).load(data).into(holder.imageView)
            holder.textView.text = texts[position]

        }

        override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerImageHolder {
            return BannerImageHolder(
                View.inflate(parent?.context, R.layout.item_banner, null).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            )
        }

    }

    companion object
}
