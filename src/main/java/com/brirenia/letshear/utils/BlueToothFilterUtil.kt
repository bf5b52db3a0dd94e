/*
 * Maps a scanned device to a MAC string, or to an empty string when the device is rejected.
 * filterDevice tries three checks in order. First, a device whose name contains "U8L" and whose
 * record is at least 42 hex characters is decoded from its advertising data. Failing that, the
 * device's own address is returned if the cached list under CACHE_CONNECTED_MAC_DATA holds it.
 * Failing that, it is returned if the record is empty, the name contains "U8L" and the name lacks
 * "LE".
 */
package com.brirenia.letshear.utils

import com.library.utils.ByteUtil
import com.library.utils.CacheUtil
import com.library.utils.LogUtil
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice

class BlueToothFilterUtil {
    companion object {
        fun filterDevice(device: ExtendedBluetoothDevice): String {
            val rawData = ByteUtil.bytes2HexString(device.scanRecord ?: byteArrayOf())
            val macBuilder = StringBuilder()
            // The cache may hold no list, and then the cache check below is skipped.
            val list =
                CacheUtil.get(Constant.CACHE_CONNECTED_MAC_DATA) as ArrayList<String>?
            val address: String = device.device.address.uppercase().replace(":", "")
            // Every path in this branch returns, so a matching device never reaches the cache or
            // name checks. The length test keeps the 42-character prefix comparison in range.
            if (rawData.length >= 42 && device.name != null && device.name.contains("U8L")) {
                // Which advertising format the scan record carries: 1 or 2, 0 if unknown
                val recordFormat = if (rawData.substring(0, 26) == "0201051106EDBA528620234A23") {
                    1
                } else if (rawData.substring(0, 42) == "020105110612A24D2EFE14488E93D2173CFD020000") {
                    2
                } else {
                    0
                }
                // An unrecognised record is rejected here even when the address is in the cache.
                if (recordFormat == 0) return ""
                // These are hex-character offsets into rawData, indexed by recordFormat. Slot 0 is
                // never read because format 0 has already returned.
                val decodeTypeIndex = intArrayOf(0, 26, 46)
                // These are byte indexes into the raw scanRecord array, not into rawData.
                val parityIndex = intArrayOf(0, 19, 29)
                val macStart = decodeTypeIndex[recordFormat]
                val parityStart = parityIndex[recordFormat]
                // Twelve hex characters, which is six bytes.
                val macEncode = rawData.substring(macStart, macStart + 12)
                val macEncodeBytes = ByteUtil.hexStringToByte(macEncode)
                // Parity: sum of the lowest bits of the encoded MAC bytes
                var parity: Byte = 0
                for (macByte in macEncodeBytes) {
                    val bits = ByteUtil.byte2bits(macByte)
                    // Adds the last character of each byte's bit string, so the total lies between
                    // 0 and 6.
                    parity = (parity.plus(bits[bits.length - 1].toString().toByte())).toByte()
                }
                if (parity != device.scanRecord[parityStart]) {
                    return ""
                }
                // The MAC is stored byte-reversed
                for (i in macEncode.length - 2 downTo 0 step 2) {
                    macBuilder.append(macEncode.substring(i, i + 2))
                }
                return macBuilder.toString().also {
                    LogUtil.w("filterDevice normal " + macBuilder.toString())
                }
            }
            if (list != null && list.contains(address)) {
                LogUtil.w("filterDevice buffer")
                return address
            }
            // Only a hex string that is empty, for a record missing or of zero length, reaches
            // this name-based fallback.
            if (rawData.isEmpty() && device.name != null && device.name.contains(
                    "U8L"
                ) && !device.name.contains("LE")
            ) {
                LogUtil.w("filterDevice custom")
                return address
            }
            return ""
        }
    }

}
