/*
 * Wraps getUrlList so callers can call it without an argument, passing null.
 */
package com.github.kr328.clash.banana

internal suspend fun SplashActivity.getUrlListResume() = getUrlList(null)
