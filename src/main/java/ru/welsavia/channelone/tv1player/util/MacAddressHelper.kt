/*
 * Caches the wlan0 hardware address as uppercase hex with no separators, looked up once in a
 * background coroutine. getMacAddress returns an empty string until setupMacAddressString has been
 * called and its coroutine has finished.
 */
package ru.welsavia.channelone.tv1player.util

import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object MacAddressHelper {

    /**
     * The value stays empty until the lookup assigns it, and emptiness is what lets setup start a
     * new lookup.
     */
    private var mac: String = ""
    private const val CONSTANT_MAC_DEF = "020000000000"

    fun setupMacAddressString() {
        if (mac.isEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                mac = getMacAddressAsync()
            }
        }
    }

    fun getMacAddress(): String {
        return mac
    }

    private suspend fun getMacAddressAsync(): String = withContext(Dispatchers.IO) {
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // The interface name is matched case-insensitively, and if none matches, the loop
                // ends and the default is returned.
                if (nif.name.lowercase() != "wlan0") continue

                val macBytes: ByteArray = nif.hardwareAddress ?: return@withContext CONSTANT_MAC_DEF

                // Each byte becomes two hex digits, so bytes 0x0A and 0xFF give "0AFF".
                return@withContext macBytes.joinToString("") { String.format("%02X", it) }
            }
        } catch (ex: Exception) {
            Loggi.w("GET_MAC_ERROR", ex)
        }
        return@withContext CONSTANT_MAC_DEF
    }
}
