/*
 * Pops up an ad image in the center of the screen that scales and fades in and fades out. Tapping
 * the image runs onClickAdLisenter, opens linkUrl with an ACTION_VIEW intent and then dismisses;
 * the close icon only dismisses. The layout is set once in init, while the image and its click
 * handler are set again in onBeforeShow before each show.
 */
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
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.ScaleConfig

class CustomAdDialog(context: Context,val imageUrl:String?,val linkUrl:String?,val onClickAdLisenter: () -> Unit): BasePopupWindow(context) {


    init {
        popupGravity = Gravity.CENTER

        // 标准scale动画
        showAnimation = AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).withAlpha(AlphaConfig.IN).toShow()
        dismissAnimation = AnimationHelper.asAnimation().withAlpha(AlphaConfig.OUT).toShow()
        // The content view is set here so that contentView is already in place when onBeforeShow
        // looks up ivAdImage.
        setContentView(onCreateContentView())
    }

    fun onCreateContentView(): View {
        val view = View.inflate(context, R.layout.dialog_custom_ad, null)
        view.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dismiss() }
        return  view
    }
    /**
     * Loads imageUrl with Glide, decoding both still and GIF images as ARGB_8888 and
     * center-cropping them into ivAdImage.
     */
    override fun onBeforeShow(): Boolean {
        // 加载服务器图片
        Glide.with(contentView.context)
            .load(imageUrl)
            .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .set(GifOptions.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
            .transform(CenterCrop())
            .into(contentView.findViewById<ImageView>(R.id.ivAdImage))
        contentView.findViewById<ImageView>(R.id.ivAdImage).setOnClickListener {
            onClickAdLisenter()
            ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(linkUrl)))
            dismiss()
        }
        return true
    }
}
