package com.github.kr328.clash.design.preference

import com.blankj.utilcode.util.SPUtils

/** The panel domain in use (SP `curDomain`); every API URL is built on it. */
var curDomain: String
    get() = SPUtils.getInstance().getString("curDomain", "")
    set(value) = SPUtils.getInstance().put("curDomain", value, true)

val baseUrl: String get() = curDomain

fun getLinkUrl(path: String) = "$curDomain$path"

val configUrl: String get() = getLinkUrl("/v1/config")
val loginUrl: String get() = getLinkUrl("/v1/login")
val userInfoUrl: String get() = getLinkUrl("/v1/user")
val onlineUrl: String get() = getLinkUrl("/v1/online")
val shopUrl: String get() = getLinkUrl("/v1/shop")
val buyGoodUrl: String get() = getLinkUrl("/v1/buy")
val buyGoodResultUrl: String get() = getLinkUrl("/v1/result")
val shareInfoUrl: String get() = getLinkUrl("/v1/share")
