/*
 * Holds nullable string fields, and the last five default to empty strings when a Kotlin caller
 * leaves them out.
 */
package com.github.kr328.clash.banana.model

data class UserApi(
    val url: String?,
    val qq: String?,
    val email: String?,
    val qiandao: String?,
    val qiandao_time: String?,
    val email_yanzheng: String?,
    val five: String? ="",
    val QQ_start: String? = "",
    val a2: String? = "",
    val a3: String? = "",
    val a4: String? = ""
)
