package com.github.kr328.clash

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.github.kr328.clash.banana.model.NewNoticeInfo
import com.github.kr328.clash.util.ApplicationObserver
import com.google.gson.JsonObject
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration

class MainApplication : Application() {
    companion object {
        /** The `/api/v2/public` notice of the domain that answered it. */
        var newNoticeInfo: NewNoticeInfo? = null
        /** The domain list of one entrance, and the index of the next one to try. */
        var domains: MutableList<String> = mutableListOf()
        var domainsIndex: Int = 0
        /** The config (`nav`, `levelDesc`, `online`) and the per-node online status. */
        var config: JsonObject? = null
        var online: JsonObject? = null
    }

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this))
        ApplicationObserver.attach(this)
    }
}
