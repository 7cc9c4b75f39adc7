/*
 * Converts EPG network responses into the app's EPG entities. map builds the schedule-level
 * EpgData from an EpgResponse plus a list of Program values supplied by the caller, and mapProgram
 * turns one Programme into EpgProgramData. Private helpers convert the nested categories,
 * episodes, titles, descriptions and ratings. Nulls become empty strings, empty lists or each
 * model's empty placeholder, while advert, tvis and tracking data pass through unchanged.
 */
package ru.welsavia.channelone.tv1player.epg.mapper

import ru.welsavia.channelone.tv1player.entities.EpgData
import ru.welsavia.channelone.tv1player.entities.EpgProgramData
import ru.welsavia.channelone.tv1player.epg.model.Category
import ru.welsavia.channelone.tv1player.epg.model.CategoryResponse
import ru.welsavia.channelone.tv1player.epg.model.Description
import ru.welsavia.channelone.tv1player.epg.model.DescriptionResponse
import ru.welsavia.channelone.tv1player.epg.model.Epg
import ru.welsavia.channelone.tv1player.epg.model.EpgResponse
import ru.welsavia.channelone.tv1player.epg.model.Episode
import ru.welsavia.channelone.tv1player.epg.model.EpisodeResponse
import ru.welsavia.channelone.tv1player.epg.model.Period
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.epg.model.ProgramRating
import ru.welsavia.channelone.tv1player.epg.model.ProgramRatingResponse
import ru.welsavia.channelone.tv1player.epg.model.ProgramTitle
import ru.welsavia.channelone.tv1player.epg.model.ProgramTitleResponse
import ru.welsavia.channelone.tv1player.epg.model.Programme

object EpgMapper {

    /**
     * Lets Java callers invoke EpgMapper.map as a static method instead of going through INSTANCE.
     */
    @JvmStatic
    fun map(epgResponse: EpgResponse, programs: List<Program>): EpgData =
        if (epgResponse.programmes == null) {
            EpgData(
                epg = Epg.emptyEpg(),
                adPositions = epgResponse.advertStream?.adPositions,
                tvisEntries = epgResponse.tvisEntries,
                tracking = epgResponse.tracking
            )
        } else {
            EpgData(
                epg = Epg(programs),
                adPositions = epgResponse.advertStream?.adPositions,
                tvisEntries = epgResponse.tvisEntries,
                tracking = epgResponse.tracking
            )
        }

    /**
     * Accepts a null programme as well as a null id: a null id becomes "", and a wholly null
     * programme still yields a Program of empty values with null adPositions, tvisEntries and
     * tracking.
     */
    fun mapProgram(programme: Programme?, id: Int?): EpgProgramData {
        // advertsAllowed defaults to true when the programme or its flag is missing. Null lists
        // become empty lists, and null elements inside them become empty placeholders rather than
        // being dropped. For example, three categories with one null give three Category values.
        val program = Program(
            id = id?.toString().orEmpty(),
            period = if (programme?.beginTs != null && programme.endTs != null) {
                Period(programme.beginTs, programme.endTs)
            } else {
                Period.emptyPeriod()
            },
            projectId = programme?.projectId?.toString().orEmpty(),
            programmeId = programme?.id?.toString().orEmpty(),
            projectIdInContractorEpg = programme?.projectIdInContractorEpg.orEmpty(),
            seasonId = programme?.seasonId?.toString().orEmpty(),
            seasonIdInContractorEpg = programme?.seasonIdInContractorEpg.orEmpty(),
            categories = programme?.categories?.map { category -> mapCategory(category) } ?: emptyList(),
            episodes = programme?.episodes?.map { episode -> mapEpisode(episode) } ?: emptyList(),
            advertsAllowed = programme?.isAdvertsAllowed ?: true,
            titles = programme?.titles?.map { title -> mapTitle(title) } ?: emptyList(),
            descriptions = programme?.descriptions?.map { description -> mapDescription(description) } ?: emptyList(),
            startDateTimeIso8601 = programme?.start_dt_iso8601.orEmpty(),
            stopDateTimeIso8601 = programme?.stop_dt_iso8601.orEmpty(),
            startDateTimeIso8601Unrounded = programme?.start_dt_iso8601_unrounded.orEmpty(),
            stopDateTimeIso8601Unrounded = programme?.stop_dt_iso8601_unrounded.orEmpty(),
            title = programme?.title.orEmpty(),
            ratings = programme?.ratings?.map { mapRating(it) } ?: emptyList()
        )
        // Advert, tvis and tracking data are taken from the programme as they are and may be null.
        return EpgProgramData(
            program = program,
            adPositions = programme?.advertStream?.adPositions,
            tvisEntries = programme?.tvisEntries,
            tracking = programme?.tracking
        )
    }

    /**
     * A null entry maps to Category.emptyCategory(). A missing contractor id or title becomes "",
     * and a numeric id is turned into its string form.
     */
    private fun mapCategory(category: CategoryResponse?): Category =
        if (category == null) {
            Category.emptyCategory()
        } else {
            Category(
                categoryIdInContractorEpg = category.categoryIdInContractorEpg.orEmpty(),
                categoryId = category.id?.toString().orEmpty(),
                categoryTitle = category.title.orEmpty()
            )
        }

    /**
     * Uses the same null handling: a null episode gives Episode.emptyEpisode(), and a missing id
     * or num becomes "".
     */
    private fun mapEpisode(episode: EpisodeResponse?): Episode =
        if (episode == null) {
            Episode.emptyEpisode()
        } else {
            Episode(
                id = episode.id?.toString().orEmpty(),
                number = episode.num.orEmpty()
            )
        }

    /**
     * A null title entry gives ProgramTitle.emptyTitle(), and a missing language code or text
     * becomes "".
     */
    private fun mapTitle(title: ProgramTitleResponse?): ProgramTitle =
        if (title == null) {
            ProgramTitle.emptyTitle()
        } else {
            ProgramTitle(
                langIso6391 = title.lang_iso639_1.orEmpty(),
                title = title.title.orEmpty()
            )
        }

    /**
     * A null description gives Description.emptyDescription(), and a missing language code or text
     * becomes "".
     */
    private fun mapDescription(description: DescriptionResponse?): Description =
        if (description == null) {
            Description.emptyDescription()
        } else {
            Description(
                langIso6391 = description.lang_iso639_1.orEmpty(),
                description = description.description.orEmpty()
            )
        }

    /**
     * A null rating gives ProgramRating.emptyProgramRating(), and a missing system or rating
     * becomes "".
     */
    private fun mapRating(ratingResponse: ProgramRatingResponse?): ProgramRating =
        if (ratingResponse == null) {
            ProgramRating.emptyProgramRating()
        } else {
            ProgramRating(
                system = ratingResponse.system.orEmpty(),
                rating = ratingResponse.rating.orEmpty()
            )
        }

}
