package com.github.kr328.clash.banana.weight

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.Downsampler
import com.bumptech.glide.load.resource.gif.GifOptions

import razerdp.basepopup.BasePopupWindow
import razerdp.util.PopupUtils
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.ScaleConfig

class CustomAdDialog(context: Context,val imageUrl:String,val linkUrl:String,val onClickAdLisenter: () -> Unit): BasePopupWindow(context) {


    /**
     * Show animation is scale plus fade from the centre; dismiss is a fade-out only.
     */
    init {
        popupGravity = Gravity.CENTER

        // 标准scale动画
        val builder = AnimationHelper.AnimationBuilder()
        builder.appendConfigs(ScaleConfig.CENTER)
        builder.appendConfigs(AlphaConfig.IN)
        val set = builder.toShow()
        // The old animation is cancelled before it is replaced, and the duration is taken from the
        // new set so the popup timing matches it.
        if (set !== mHelper.getShowAnimation()) {
            if (mHelper.getShowAnimation() != null) {
                mHelper.getShowAnimation().cancel()
            }
            mHelper.setShowAnimation(set)
            mHelper.setShowDuration(PopupUtils.getAnimationDuration(set))
            mHelper.setToBlur(mHelper.getBlurOption())
        }


        val dismissBuilder = AnimationHelper.AnimationBuilder()
        dismissBuilder.appendConfigs(AlphaConfig.OUT)
        // toShow() builds the fade-out set from AlphaConfig.OUT, which is then registered as the
        // dismiss animation.
        val dismissSet = dismissBuilder.toShow()
        if (dismissSet !== mHelper.getDismissAnimation()) {
            if (mHelper.getDismissAnimation() != null) {
                mHelper.getDismissAnimation().cancel()
            }
            mHelper.setDismissAnimation(dismissSet)
            mHelper.setDismissDuration(PopupUtils.getAnimationDuration(dismissSet))
            mHelper.setToBlur(mHelper.getBlurOption())
        }
        // Clears helper flag 1 after both animations are configured.
        mHelper.setFlag(1, false)
    }

    override fun onCreateContentView(): View {
        val view = View.inflate(mContext, R.layout.dialog_custom_ad, null)
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        return  view
    }
    /**
     * The image is loaded on each show, so a changed imageUrl response is reflected without
     * recreating the popup.
     */
    override fun onBeforeShow() {
        // 加载服务器图片
        Glide.with(mContentView.context)
            .load(imageUrl)
            .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .transform(CenterCrop())
            .into(mContentView.findViewById<ImageView>(R.id.ivAdImage))
        // The callback runs before the link opens; the popup is dismissed after the intent is
        // started.
        mContentView.findViewById<ImageView>(R.id.ivAdImage).setOnClickListener {
            onClickAdLisenter()
            // Uses the top activity, or the application if none, so the link can open even when
            // the popup's context is not in the foreground.
            ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(linkUrl)),ActivityUtils.getTopActivityOrApp())
            dismiss()
        }
    }
}
