/*
 * Reads the distribution channel name stored in the installed APK using VasDolly. It tries an
 * entry in the APK signing block first, then the ZIP comment if that gives nothing. getChannel
 * keeps the first result in mChannelCache and returns "google" whenever the result is null or
 * empty. The readers catch and log their failures.
 */
package com.github.kr328.clash.banana.utils

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.Utils
import com.tencent.vasdolly.common.V1SchemeUtil
import com.tencent.vasdolly.common.V2SchemeUtil
import com.tencent.vasdolly.common.apk.SignatureNotFoundException
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException

object ChannelUtils {
    // ID of the APK signing block entry that carries the channel
    private const val CHANNEL_BLOCK_ID = -2012129793

    @JvmStatic
    fun getChannel(): String {
        val context = Utils.getApp()
        // Only a null cache starts a read. An empty result is cached and reused, while a null from
        // the V1 reader leaves the cache null, so the next call reads the APK again.
        if (mChannelCache == null) {
            var channel = getChannelByV2(context)
            if (channel.isNullOrEmpty()) {
                channel = getChannelByV1(context)
            }
            mChannelCache = channel
        }
        val channel = mChannelCache
        // A channel-less APK therefore always reports "google".
        return if (channel.isNullOrEmpty()) "google" else channel
    }

    private fun getApkPath(context: Context): String? {
        return try {
            context.applicationInfo?.sourceDir
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getChannelByV1(context: Context): String? {
        var channel: String? = ""
        // readChannel reads from the ZIP comment, and any exception it throws leaves channel as
        // "".
        val apk = File(getApkPath(context))
        try {
            channel = V1SchemeUtil.readChannel(apk)
        } catch (e: Exception) {
            println("APK : ${apk.absolutePath} not have channel info from Zip Comment")
        }
        Log.i("ChannelReaderUtil", "getChannelByV1 , channel = $channel")
        return channel
    }

    private fun getChannelByV2(context: Context): String? {
        val destApk = File(getApkPath(context))
        println("try to read channel info from apk : ${destApk.absolutePath}")
        var channelInfo: String? = ""
        // A missing path or a directory returns "" without touching the signing block.
        if (!destApk.exists() || !destApk.isFile) {
            Log.i("ChannelReaderUtil", "getChannelByV2 , channel = $channelInfo")
            return channelInfo
        }
        var channelBytes: ByteArray?
        val idValueMap = if (destApk.exists() && destApk.isFile) {
            try {
                V2SchemeUtil.getAllIdValue(V2SchemeUtil.getApkSigningBlock(destApk))
            } catch (e: IOException) {
                e.printStackTrace()
                null
            } catch (e: SignatureNotFoundException) {
                println("APK : ${destApk.absolutePath} not have apk signature block")
                null
            }
        } else null
        println("getByteBufferValueById , destApk ${destApk.absolutePath} IdValueMap = $idValueMap")
        // getAllIdValue maps each signing-block entry ID to its ByteBuffer, and a null map or an
        // absent ID gives null here.
        val idValue = idValueMap?.get(CHANNEL_BLOCK_ID)

        println("getByteValueById , id = $CHANNEL_BLOCK_ID , value = $idValue")
        // Copies only the buffer's readable bytes. For example, arrayOffset 0, position 4 and
        // limit 10 copy indices 4 through 9, six bytes. array() needs a heap-backed buffer.
        channelBytes = if (idValue != null)
            idValue.array().copyOfRange(
                idValue.arrayOffset() + idValue.position(),
                idValue.arrayOffset() + idValue.limit()
            )
        else null
        try {
            // Null or zero-length bytes give "". Otherwise the bytes decode as UTF-8 and
            // surrounding whitespace is trimmed.
            channelInfo = if (channelBytes != null && channelBytes.isNotEmpty()) {
                String(channelBytes, charset("UTF-8")).trim()
            } else
                ""
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            channelInfo = ""
        }
        Log.i("ChannelReaderUtil", "getChannelByV2 , channel = $channelInfo")
        return channelInfo
    }


    /**
     * Shared by every getChannel call for the life of the process.
     */
    private var mChannelCache: String? = null
}
