package com.library.utils

object ByteUtil {
    private const val HEX = "0123456789ABCDEF"

    /**
     * 字节数组转大写十六进制字符串，每字节两位，无分隔符
     */
    fun bytes2HexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * 十六进制字符串转字节数组
     */
    fun hexStringToByte(hex: String): ByteArray {
        val result = ByteArray(hex.length / 2)
        for (i in result.indices) {
            result[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return result
    }

    /**
     * 字节转8位二进制字符串，高位在前（最后一位是最低位）
     */
    fun byte2bits(b: Byte): String {
        val sb = StringBuilder(8)
        for (i in 7 downTo 0) {
            sb.append((b.toInt() shr i) and 1)
        }
        return sb.toString()
    }
}
