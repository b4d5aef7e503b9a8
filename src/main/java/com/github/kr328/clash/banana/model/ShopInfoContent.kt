/*
 * Holds the fields parsed from a ShopInfo content string, with each JSON key mapped by
 * SerializedName, so "class" becomes classX.
 */
package com.github.kr328.clash.banana.model

import com.google.gson.annotations.SerializedName

data class ShopInfoContent(
    @SerializedName("bandwidth") val bandwidth: String,
    @SerializedName("expire") val expire: String,
    @SerializedName("class") val classX: String,
    @SerializedName("class_expire") val classExpire: String,
    @SerializedName("speedlimit") val speedlimit: String,
    @SerializedName("connector") val connector: String,
    @SerializedName("content_extra") val contentExtra: String?
)
