/*
 * Gson type token that captures List<String> for generic deserialization.
 */
package com.github.kr328.clash.banana

import com.google.gson.reflect.TypeToken

class SplashActivityBaseUrlTypeToken : TypeToken<List<String>>()
