package ru.welsavia.channelone.tv1player.util

import android.content.Context
import android.content.pm.PackageManager
import ru.welsavia.channelone.tv1player.R
import ru.welsavia.channelone.tv1player.entities.DeviceType

object DeviceUtils {

    var isTvModeEnabled = false

    fun getType(context: Context?): DeviceType {
        // A device without a touchscreen, or with TV mode forced on, is treated as a TV
        val isTv = (context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)?.not() ?: false)
                .or(isTvModeEnabled)
        return when {
            isTv -> DeviceType.TV
            // The tablet flag is checked only for non-TV devices; with a null context the result
            // is MOBILE.
            context?.resources?.getBoolean(R.bool.is_tablet) ?: false -> DeviceType.TABLET
            else -> DeviceType.MOBILE
        }
    }
}
