// Replacement for a channel-reading library (not served by any registry): it reads the zip comment
// (v1) and the id-value pairs of the APK signing block (v2) of an APK file.
package com.tencent.vasdolly.common

import com.tencent.vasdolly.common.apk.SignatureNotFoundException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val EOCD_SIGNATURE = 0x06054b50
private const val EOCD_SIZE = 22
private const val BLOCK_MAGIC = "APK Sig Block 42"

/** The whole file, little-endian, and the offset of its end-of-central-directory record. */
private fun readZip(apk: File): Pair<ByteBuffer, Int> {
    val bytes = RandomAccessFile(apk, "r").use { file -> ByteArray(file.length().toInt()).also { file.readFully(it) } }
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var offset = bytes.size - EOCD_SIZE
    // The record ends the file, followed only by a comment of at most 65535 bytes.
    while (offset >= 0 && offset >= bytes.size - EOCD_SIZE - 0xffff) {
        if (buffer.getInt(offset) == EOCD_SIGNATURE &&
            offset + EOCD_SIZE + (buffer.getShort(offset + 20).toInt() and 0xffff) == bytes.size
        ) return buffer to offset
        offset--
    }
    throw IOException("Not a zip file: $apk")
}

object V1SchemeUtil {
    /** The zip comment as the channel; throws when the APK has none. */
    @JvmStatic
    fun readChannel(apk: File): String {
        val (buffer, eocd) = readZip(apk)
        val length = buffer.getShort(eocd + 20).toInt() and 0xffff
        if (length == 0) throw IOException("No zip comment in $apk")
        return String(buffer.array(), eocd + EOCD_SIZE, length, Charsets.UTF_8)
    }
}

object V2SchemeUtil {
    /** The signing block that sits just before the central directory, size fields included. */
    @JvmStatic
    fun getApkSigningBlock(apk: File): ByteBuffer {
        val (buffer, eocd) = readZip(apk)
        val centralDirectory = buffer.getInt(eocd + 16)
        if (centralDirectory < 32) throw SignatureNotFoundException("No APK signing block in $apk")
        val magic = String(buffer.array(), centralDirectory - 16, 16, Charsets.US_ASCII)
        if (magic != BLOCK_MAGIC) throw SignatureNotFoundException("No APK signing block in $apk")
        val size = buffer.getLong(centralDirectory - 24)
        val start = centralDirectory - size.toInt() - 8
        if (start < 0 || buffer.getLong(start) != size) throw SignatureNotFoundException("Bad APK signing block in $apk")
        return ByteBuffer.wrap(buffer.array(), start, size.toInt() + 8).slice().order(ByteOrder.LITTLE_ENDIAN)
    }

    /** The block's entries: each is an 8-byte length, a 4-byte id and the value. */
    @JvmStatic
    fun getAllIdValue(block: ByteBuffer): Map<Int, ByteBuffer> {
        val pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        pairs.position(8)
        pairs.limit(block.capacity() - 24)
        val result = LinkedHashMap<Int, ByteBuffer>()
        while (pairs.remaining() >= 12) {
            val length = pairs.getLong().toInt()
            val id = pairs.getInt()
            val value = pairs.slice()
            value.limit(length - 4)
            result[id] = value
            pairs.position(pairs.position() + length - 4)
        }
        return result
    }
}
