/*
 * Names the DRM schemes by the lower-case text each one carries.
 */
package ru.welsavia.channelone.tv1player.util

object DrmUtils {
    enum class DrmScheme(val schemeName: String) {
        WIDEVINE("widevine"),
        PLAYREADY("playready"),
        CLEARKEY("clearkey")
    }
}
