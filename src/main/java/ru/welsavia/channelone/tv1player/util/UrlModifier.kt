package ru.welsavia.channelone.tv1player.util

import android.net.Uri
import ru.welsavia.channelone.tv1player.BuildConfig

object UrlModifier {
    private const val SDK_VERSION_PARAM = "sdk_version"

    /** Adds the SDK version as a query parameter; a URL that does not parse stays as it is. */
    @JvmStatic
    fun addSdkVersionToUrl(url: String): String = try {
        // The value is encoded. A URL already carrying sdk_version gets a second one.
        Uri.parse(url).buildUpon().appendQueryParameter(SDK_VERSION_PARAM, BuildConfig.SDK_VERSION).build().toString()
    } catch (e: Exception) {
        url
    }
}
