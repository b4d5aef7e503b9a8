/*
 * Holds one shop entry read from JSON, where content is itself a JSON string; getShopInfoContent
 * parses that string with Gson into a ShopInfoContent each time it is called.
 */
package com.github.kr328.clash.banana.model

import com.blankj.utilcode.util.GsonUtils
import com.google.gson.annotations.SerializedName

data class ShopInfo(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: String,
    @SerializedName("type") val type: Int,
    @SerializedName("auto_renew") val autoRenew: Int,
    @SerializedName("auto_reset_bandwidth") val autoResetBandwidth: Int,
    @SerializedName("status") val status: Int,
    @SerializedName("content") val content: String
) {
    fun getShopInfoContent(): ShopInfoContent? {
        return try {
            GsonUtils.getGson().fromJson(content, ShopInfoContent::class.java)
        } catch (e: Exception) {
            // Any exception from parsing, such as malformed JSON, gives null instead of reaching
            // the caller.
            null
        }
    }
}
