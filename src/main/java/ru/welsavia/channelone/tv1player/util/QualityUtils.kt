/*
 * Converts between the stored quality preference and Quality values, and turns a list of stream
 * dimensions into the quality options offered. Reading accepts the resolution labels that saving
 * writes and also the words High, Middle and Low. Anything else, including a missing key read as
 * the default, falls back to Auto.
 */
package ru.welsavia.channelone.tv1player.util

import android.content.Context
import android.content.SharedPreferences

import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.VideoProperties

object QualityUtils {

    private const val SHARED_PREFERENCES_NAME = "quality_info"
    private const val KEY_QUALITY = "quality"

    fun getFromSharedPreferences(context: Context) =
        when (getSharedPreferences(context).getString(KEY_QUALITY, "")) {
            "Auto" -> Quality.Auto
            "High", "1080p" -> Quality.q1080p
            "720p" -> Quality.q720p
            "480p", "Middle" -> Quality.q480p
            "360p", "Low" -> Quality.q360p
            "240p" -> Quality.q240p
            else -> Quality.Auto
        }

    fun saveToSharedPreferences(context: Context, quality: Quality) {
        val qualityInfo = when (quality) {
            Quality.q1080p -> "1080p"
            Quality.q720p -> "720p"
            Quality.q480p -> "480p"
            Quality.q360p -> "360p"
            Quality.q240p -> "240p"
            else -> "Auto"
        }
        getSharedPreferences(context).edit()
            .putString(KEY_QUALITY, qualityInfo)
            .apply()
    }

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun qualityMapper(properties: List<VideoProperties>): List<Quality> {
        val list = properties.map {
            val aspectRatio = AspectRatioUtil.getAspectRatio(it.height, it.width)
            // Ratios from 1.2 to 1.78 inclusive are matched on the side lengths 1080, 720, 480 and
            // 360; any other ratio uses the smaller 270, 180, 120 and 90 table. Height or width
            // may match, so with a ratio in range a 1920 by 1080 pair maps to q1080p, and an
            // unmatched size such as 640 by 400 becomes q240p.
            if (aspectRatio in 1.2..1.78) {
                when {
                    it.height == 1080 || it.width == 1080 -> Quality.q1080p
                    it.height == 720 || it.width == 720 -> Quality.q720p
                    it.height == 480 || it.width == 480 -> Quality.q480p
                    it.height == 360 || it.width == 360 -> Quality.q360p
                    else -> Quality.q240p
                }
            } else {
                when {
                    it.height == 270 || it.width == 270 -> Quality.q1080p
                    it.height == 180 || it.width == 180 -> Quality.q720p
                    it.height == 120 || it.width == 120 -> Quality.q480p
                    it.height == 90 || it.width == 90 -> Quality.q360p
                    else -> Quality.q240p
                }
            }
        }.toMutableList()

        // Auto is always appended last, so the result is never empty, even for an empty input
        // list.
        list.add(Quality.Auto)
        return list
    }
}
