/*
 * Turns the Wi-Fi connection's int address into an InetAddress.
 */
package ru.welsavia.channelone.tv1player.util

import android.net.wifi.WifiManager
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteOrder

object NetworkUtils {
    /** The Wi-Fi address of this device, null when it has none. */
    @JvmStatic
    fun getDeviceIpAddress(wifiManager: WifiManager): InetAddress? {
        var ip = wifiManager.connectionInfo?.ipAddress ?: return null
        if (ip == 0) return null
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) ip = Integer.reverseBytes(ip)
        // The mask keeps the value unsigned. toByteArray can add a leading sign byte or give fewer
        // than four bytes, so takeLast and the padding below make exactly four.
        val bytes = BigInteger.valueOf(ip.toLong() and 0xffffffffL).toByteArray().takeLast(4).toByteArray()
        return try {
            InetAddress.getByAddress(ByteArray(4 - bytes.size) + bytes)
        } catch (e: Exception) {
            Loggi.e("NETWORK_UTILS", "Cannot get ip address", e)
            null
        }
    }
}
