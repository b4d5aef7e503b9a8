/*
 * Generic reply wrapper holding a numeric code, info text and a typed payload.
 */
package com.github.kr328.clash.banana.model

data class BaseResponse<T>(var code:Int = 0,
                           var info:String = "",
                           var data:T)
