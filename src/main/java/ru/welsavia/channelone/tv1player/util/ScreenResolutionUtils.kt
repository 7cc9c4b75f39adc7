/*
 * Reports the display size in pixels for an activity, or 0 by 0 when there is no activity. It
 * starts from DisplayMetrics and then replaces those values with Display.getRealSize when the
 * reflective call works. On failure it logs a warning and keeps the metrics values.
 */
package ru.welsavia.channelone.tv1player.util

import android.app.Activity
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Display

object ScreenResolutionUtils {
    fun detectScreenResolution(activity: Activity?): ScreenResolution {

        val windowManager = activity?.windowManager ?: return ScreenResolution(0, 0)

        val display = windowManager.defaultDisplay

        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        var widthPixels = outMetrics.widthPixels
        var heightPixels = outMetrics.heightPixels

        // getRealSize can include system decorations that getMetrics leaves out. Looking the
        // method up by reflection means that if it is missing, only a warning is logged.
        try {
            val realSize = Point()
            Display::class.java.getMethod("getRealSize", *arrayOf<Class<*>>(Point::class.java))
                .invoke(display, realSize)
            widthPixels = realSize.x
            heightPixels = realSize.y
        } catch (e: Exception) {
            Loggi.w("SCREEN_RESOLUTION", "Get screen resolution error. Because ${e.cause}")
        }

        return ScreenResolution(widthPixels, heightPixels)
    }

    data class ScreenResolution(
        val widthPixels: Int,
        val heightPixels: Int
    )
}
