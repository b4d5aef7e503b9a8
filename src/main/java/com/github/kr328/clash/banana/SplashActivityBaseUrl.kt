/*
 * Fetches the entrance URL on the IO dispatcher and returns the response body as trimmed text.
 */
package com.github.kr328.clash.banana

import com.github.kr328.clash.banana.utils.OkHttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBaseUrlFromEntrance(entrance: String): String {
    return withContext(Dispatchers.IO) {
        try {
            // A non-success status, a missing body or any exception all give an empty string, and
            // use closes the response.
            OkHttpUtils.getDataSynFromNet(entrance).use { response ->
                response.takeIf { it.isSuccessful }
                    ?.body
                    ?.string()
            }
                ?.trim()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }
}
