/*
 * Gson fills these classes from the EPG API's JSON by their @SerializedName keys. Every field is
 * nullable, so a key missing from the answer leaves its field null instead of failing the parse,
 * and the programme list may itself hold null items. EpgResponse holds the channel's programmes
 * with channel-level ad, TVIS and tracking data. Each Programme repeats those three for itself and
 * nests its categories, episodes, titles, descriptions and ratings as lists of the smaller classes
 * below, whose items may also be null.
 */
package ru.welsavia.channelone.tv1player.epg.model

import com.google.gson.annotations.SerializedName
import ru.welsavia.channelone.tv1player.api.entries.AdvertStream
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.api.entries.TvisEntry

/** The EPG API answer: the channel's programmes with channel-level ads, TVIS and tracking. */
class EpgResponse(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("programmes")
    val programmes: List<Programme?>?,
    @SerializedName("ads_config_object")
    val advertStream: AdvertStream?,
    @SerializedName("tvis")
    val tvisEntries: List<TvisEntry>?,
    @SerializedName("tracking")
    val tracking: Tracking?
)

/** One programme; times are Unix seconds. */
class Programme(
    @SerializedName("id") val id: Long?,
    @SerializedName("begin_ts") val beginTs: Long?,
    @SerializedName("end_ts") val endTs: Long?,
    @SerializedName("title") val title: String?,
    @SerializedName("project_id") val projectId: Long?,
    @SerializedName("project_id_in_contractor_epg") val projectIdInContractorEpg: String?,
    @SerializedName("season_id") val seasonId: Long?,
    @SerializedName("season_id_in_contractor_epg") val seasonIdInContractorEpg: String?,
    @SerializedName("categories") val categories: List<CategoryResponse?>?,
    @SerializedName("episodes") val episodes: List<EpisodeResponse?>?,
    @SerializedName("is_adverts_allowed") val isAdvertsAllowed: Boolean?,
    @SerializedName("titles") val titles: List<ProgramTitleResponse?>?,
    @SerializedName("descriptions") val descriptions: List<DescriptionResponse?>?,
    @SerializedName("start_dt_iso8601") val start_dt_iso8601: String?,
    @SerializedName("stop_dt_iso8601") val stop_dt_iso8601: String?,
    @SerializedName("start_dt_iso8601_unrounded") val start_dt_iso8601_unrounded: String?,
    @SerializedName("stop_dt_iso8601_unrounded") val stop_dt_iso8601_unrounded: String?,
    @SerializedName("ratings") val ratings: List<ProgramRatingResponse?>?,
    @SerializedName("ads_config_object") val advertStream: AdvertStream?,
    @SerializedName("tvis") val tvisEntries: List<TvisEntry>?,
    @SerializedName("tracking") val tracking: Tracking?
)

/**
 * One category of a programme, with the contractor's own id kept as a string beside the numeric
 * id.
 */
class CategoryResponse(
    @SerializedName("id") val id: Long?,
    @SerializedName("title") val title: String?,
    @SerializedName("category_id_in_contractor_epg") val categoryIdInContractorEpg: String?
)

/**
 * One episode of a programme; its number arrives as a string, not as a JSON number.
 */
class EpisodeResponse(
    @SerializedName("id") val id: Long?,
    @SerializedName("num") val num: String?
)

/**
 * A programme title in one language, named by its two-letter ISO 639-1 code.
 */
class ProgramTitleResponse(
    @SerializedName("lang_iso639_1") val lang_iso639_1: String?,
    @SerializedName("title") val title: String?
)

/**
 * A programme description in one language, named by its two-letter ISO 639-1 code.
 */
class DescriptionResponse(
    @SerializedName("lang_iso639_1") val lang_iso639_1: String?,
    @SerializedName("description") val description: String?
)

/**
 * A rating value paired with the name of the rating system it belongs to.
 */
class ProgramRatingResponse(
    @SerializedName("system") val system: String?,
    @SerializedName("rating") val rating: String?
)
