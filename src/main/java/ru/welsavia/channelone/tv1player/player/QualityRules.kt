/*
 * Holds the capping settings a player sets and applies them when picking a video rendition. Auto
 * capping is on by default. While it is on, select drops renditions wider than the max resolution
 * or above the force-capping bitrate. It then sorts the rest by descending bitrate and picks the
 * first whose height or width equals the requested quality. getMaxBitrate reports the effective
 * bitrate ceiling from the same state.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.entities.VideoProperties

class QualityRules() {
    private var aestheteCappingBitrate: Int? = null
    private var forceCappingBitrate: Int? = null
    private var isAutoCappingEnabled: Boolean = true
    private var maxBitrateForAutoQuality: Int = Int.MAX_VALUE

    fun setAutoCappingIsEnabled(flag: Boolean) {
        isAutoCappingEnabled = flag
    }

    fun setMaxBitrateForAutoQuality(bitrate: Int) {
        maxBitrateForAutoQuality = bitrate
    }

    data class Resolution(
        val height: Int,
        val width: Int
    )

    private var autoCappingMaxResolution = Resolution(Int.MAX_VALUE, Int.MAX_VALUE)

    fun setMaxResolution(height: Int, width: Int) {
        autoCappingMaxResolution = Resolution(height, width)
    }

    /**
     * With auto capping off, an unbounded resolution is reported whatever was last set.
     */
    fun getMaxResolution(): Resolution =
        if (!isAutoCappingEnabled) Resolution(Int.MAX_VALUE, Int.MAX_VALUE) else autoCappingMaxResolution

    fun setForceCappingBitrate(bitrate: Int?) {
        forceCappingBitrate = bitrate
    }

    fun setAestheteCappingBitrate(bitrate: Int?) {
        aestheteCappingBitrate = bitrate
    }

    private fun filterByRules(videoProps: List<VideoProperties?>?): List<VideoProperties> {
        // No properties, nothing to filter
        if (videoProps == null) return emptyList()

        // If disabled, returns all qualities
        if (!isAutoCappingEnabled) return videoProps.filterNotNull()

        // Only width is compared with the max resolution; height is not checked. The descending
        // sort makes select return the highest-bitrate rendition among equal matches.
        return videoProps
            .asSequence()
            .filterNotNull()
            // if isAutoCappingEnabled:
            //  filter by resolution
            .filter { it.width <= autoCappingMaxResolution.width }
            //  filter by bitrate
            .filter { forceCappingBitrate?.let { force -> it.bitrate <= force } ?: true }
            //  sorted by bitrate
            .sortedByDescending { it.bitrate }
            .toList()
    }

    fun getMaxBitrate(): Int {
        // Precedence: force cap, then aesthete cap; with auto capping off the result is unbounded,
        // and the auto-quality limit applies only when auto capping is on.
        forceCappingBitrate?.let { return it }
        // The aesthete cap only affects this value; filterByRules does not use it.
        aestheteCappingBitrate?.let { return it }
        if (!isAutoCappingEnabled) return Int.MAX_VALUE
        return maxBitrateForAutoQuality
    }

    fun select(quality: Quality?, videoProps: List<VideoProperties>?): VideoProperties? {
        val filteredByRules = filterByRules(videoProps)
        if (filteredByRules.isEmpty()) return null
        // Auto, null or any other quality maps to null, so select returns null instead of a
        // fallback. Example: q720p with 1280x720 renditions at 3000 and 2000 returns the 3000 one.
        return when (quality) {
            Quality.q1080p -> 1080
            Quality.q720p -> 720
            Quality.q480p -> 480
            Quality.q360p -> 360
            Quality.q240p -> 240
            else -> null
        }?.let { targetHeight ->
            filteredByRules.firstOrNull { it.height == targetHeight || it.width == targetHeight }
        }
    }

}
