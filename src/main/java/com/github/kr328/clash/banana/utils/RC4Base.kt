@file:JvmName("RC4BaseKt")

package com.github.kr328.clash.banana.utils

import com.blankj.utilcode.util.ColorUtils

/** The RC4 key of the panel's encoded replies; the panel stand-in reads the same setting. */
const val RC4_KEY = "abcvpn-panel-rc4"

/** RC4 with RC4_KEY; the same call encodes and decodes. */
fun RC4Base(data: ByteArray): ByteArray {
    val key = RC4_KEY.toByteArray()
    val s = IntArray(256) { it }
    var j = 0
    for (i in 0 until 256) {
        j = (j + s[i] + (key[i % key.size].toInt() and 0xff)) and 0xff
        s[i] = s[j].also { s[j] = s[i] }
    }
    var i = 0
    j = 0
    return ByteArray(data.size) { n ->
        i = (i + 1) and 0xff
        j = (j + s[i]) and 0xff
        s[i] = s[j].also { s[j] = s[i] }
        (data[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
    }
}

@JvmName("RC4BaseOf")
fun ByteArray.RC4Base(): ByteArray = RC4Base(this)

/** The colour value of a colour resource id. */
val Int.color: Int get() = ColorUtils.getColor(this)
