package ru.welsavia.channelone.tv1player.entities

import com.google.gson.annotations.SerializedName
import ru.welsavia.channelone.tv1player.api.entries.AdPositionEntry
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.api.entries.TvisEntry
import ru.welsavia.channelone.tv1player.epg.model.Epg
import ru.welsavia.channelone.tv1player.epg.model.Program

/** DRM of the stream: scheme name, license server, request headers as key/value pairs. */
class DrmInfo(
    val drmScheme: String,
    val drmLicenseUrl: String?,
    val drmKeyRequestProperties: Array<String>,
    val drmMultiSession: Boolean
)

/** The vLight token's config: the beat URL (reserve config) and the unbeat URL (lock flag). */
class VLightConfig(
    @SerializedName("vlbeat")
    val vlbeat: String?,
    @SerializedName("vlunbeat")
    val vlunbeat: String?
)

/** Quality a viewer can choose; Auto lets the player pick. */
enum class Quality {
    Auto, q1080p, q720p, q480p, q360p, q240p;

    companion object {
        /**
         * Listing order is highest resolution first with Auto last. The enum itself declares Auto
         * first, so don't rely on ordinal for this order.
         */
        @JvmField
        val list: List<Quality> = listOf(q1080p, q720p, q480p, q360p, q240p, Auto)
    }
}

/** One video track of the stream. */
data class VideoProperties(val width: Int, val height: Int, val bitrate: Int)

/** A subtitle track; the label is what the subtitles button shows. */
data class Subtitle(val label: String?, val language: String?, val groupIndex: Int = -1, val trackIndex: Int = -1) {
    /**
     * Valid only with a non-empty label. A language alone does not make a track valid.
     */
    fun isValid() = !label.isNullOrEmpty()
}

/** Device class as the tracking URLs name it. */
enum class DeviceType(val os: String, val type: String) {
    MOBILE("android", "mobile"),
    TABLET("android", "tablet"),
    TV("android_tv", "tv")
}

class EpgData(
    val epg: Epg,
    adPositions: List<AdPositionEntry>?,
    val tvisEntries: List<TvisEntry>?,
    val tracking: Tracking?
) {
    /**
     * A null list from the caller becomes empty, so readers never check for null.
     */
    val adPositions: List<AdPositionEntry> = adPositions ?: emptyList()
}

/**
 * Unlike EpgData, ad positions stay nullable here.
 */
class EpgProgramData(
    val program: Program,
    val adPositions: List<AdPositionEntry>?,
    val tvisEntries: List<TvisEntry>?,
    val tracking: Tracking?
)
