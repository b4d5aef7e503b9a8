/*
 * Holds a user's account data as read by Gson, plus two derived checks: one on the class expiry
 * time and one on traffic use. UserInfo and its nested Traffic are both Serializable, so the whole
 * object, traffic included, can go through Java serialization.
 */
package com.github.kr328.clash.banana.model

import com.blankj.utilcode.util.TimeUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfo(
    var username: String = "",
    var true_name: String = "",
    var traffic: Traffic?,
    var last_checkin: String = "",
    var reg_date: String = "",
    var balance: String = "",
    @SerializedName("class")
    var classX: Int = 0,
    var class_expire: String = "",
    var node_speedlimit: String = "",
    var node_connector: String = "",
    var defaultProxy: String,
    var pc_sub: String = "",
    var android_sub: MutableList<String>
) : Serializable {

    val isExpired: Boolean
        get() {
            try {
                // An empty expiry counts as true; otherwise the result is true while the parsed
                // time is at or after now, and a thrown parse error ends at false.
                if (class_expire.isNullOrEmpty()) return true
                val now = System.currentTimeMillis()
                val date = TimeUtils.string2Millis(class_expire)
                return date >= now
            } catch (e: Exception) {
            }
            return false
        }

    /**
     * A null traffic gives false, and so does used equal to total.
     */
    fun isResidualTraffic() = traffic?.let { it.used < it.total } ?: false

    class Traffic(
        var total: Long = 0,
        var used: Long = 0
    ) : Serializable
}
