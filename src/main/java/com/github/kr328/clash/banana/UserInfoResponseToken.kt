package com.github.kr328.clash.banana

import com.github.kr328.clash.banana.model.BaseResponse
import com.github.kr328.clash.banana.model.UserInfo
import com.google.gson.reflect.TypeToken

/** BaseResponse<UserInfo> 的泛型类型令牌 */
class UserInfoResponseToken : TypeToken<BaseResponse<UserInfo>>() {

}
