/*
 * Reads five cookies from the default SPUtils preferences, each value under "cookie_<name>" and
 * its domain under "cookie_<name>_domain", and builds OkHttp cookies from them.
 */
package com.github.kr328.clash.banana.utils

import com.blankj.utilcode.util.SPUtils
import okhttp3.Cookie

// Rebuilds the saved session cookies; entries with an empty stored value or domain are skipped.
fun getLocalCookie(): MutableList<Cookie> {
    val list = ArrayList<Cookie>()
    // A value without its domain, for example a stored uid but no cookie_uid_domain, adds no
    // cookie, so the list holds zero to five entries.
    if(SPUtils.getInstance().getString("cookie_uid","").length > 0 && SPUtils.getInstance().getString("cookie_uid_domain","").length > 0) {
        // Setting domain() makes the cookie match subdomains too; with no expiry or path set it is
        // a session cookie for "/", and an unusable domain string throws IllegalArgumentException.
        list.add(Cookie.Builder().name("uid")
            .value(SPUtils.getInstance().getString("cookie_uid", "")).domain(SPUtils.getInstance().getString("cookie_uid_domain", "")).build())
    }
    if(SPUtils.getInstance().getString("cookie_email","").length > 0 && SPUtils.getInstance().getString("cookie_email_domain","").length > 0) {
        list.add(Cookie.Builder().name("email")
            .value(SPUtils.getInstance().getString("cookie_email", "")).domain(SPUtils.getInstance().getString("cookie_email_domain", "")).build())
    }
    if(SPUtils.getInstance().getString("cookie_key","").length > 0 && SPUtils.getInstance().getString("cookie_key_domain","").length > 0) {
        list.add(Cookie.Builder().name("key")
            .value(SPUtils.getInstance().getString("cookie_key", "")).domain(SPUtils.getInstance().getString("cookie_key_domain", "")).build())
    }
    if(SPUtils.getInstance().getString("cookie_ip","").length > 0 && SPUtils.getInstance().getString("cookie_ip_domain","").length > 0) {
        list.add(Cookie.Builder().name("ip")
            .value(SPUtils.getInstance().getString("cookie_ip", "")).domain(SPUtils.getInstance().getString("cookie_ip_domain", "")).build())
    }
    // expire_in is sent as a plain cookie value; it does not set this cookie's own expiry.
    if(SPUtils.getInstance().getString("cookie_expire_in","").length > 0 && SPUtils.getInstance().getString("cookie_expire_in_domain","").length > 0) {
        list.add(Cookie.Builder().name("expire_in")
            .value(SPUtils.getInstance().getString("cookie_expire_in", "")).domain(SPUtils.getInstance().getString("cookie_expire_in_domain", "")).build())
    }
    // Entries keep the order of the checks: uid, email, key, ip, expire_in.
    return list
}
