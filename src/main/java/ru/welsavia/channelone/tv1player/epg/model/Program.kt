package ru.welsavia.channelone.tv1player.epg.model

/** The EPG's programmes in order. */
data class Epg(val programs: List<Program>) {
    companion object {
        @JvmStatic
        fun emptyEpg() = Epg(emptyList())
    }
}

/** Start and end of a programme in Unix seconds. */
data class Period(val startTime: Long, val endTime: Long) {
    /**
     * Both times are zero.
     */
    companion object {
        @JvmStatic
        fun emptyPeriod() = Period(0, 0)
    }
}

/**
 * This and the types below give blank strings, never null, in their empty form.
 */
data class Category(val categoryIdInContractorEpg: String, val categoryId: String, val categoryTitle: String) {
    companion object {
        @JvmStatic
        fun emptyCategory() = Category("", "", "")
    }
}

data class Episode(val id: String, val number: String) {
    companion object {
        @JvmStatic
        fun emptyEpisode() = Episode("", "")
    }
}

data class ProgramTitle(val langIso6391: String, val title: String) {
    companion object {
        @JvmStatic
        fun emptyTitle() = ProgramTitle("", "")
    }
}

data class Description(val langIso6391: String, val description: String) {
    companion object {
        @JvmStatic
        fun emptyDescription() = Description("", "")
    }
}

data class ProgramRating(val system: String, val rating: String) {
    companion object {
        @JvmStatic
        fun emptyProgramRating() = ProgramRating("", "")
    }
}

/** A programme of the EPG as the SDK uses it; the empty one stands for "no programme". */
data class Program(
    val id: String,
    val period: Period,
    val projectId: String,
    val programmeId: String,
    val projectIdInContractorEpg: String,
    val seasonId: String,
    val seasonIdInContractorEpg: String,
    val categories: List<Category>,
    val episodes: List<Episode>,
    val advertsAllowed: Boolean,
    val titles: List<ProgramTitle>,
    val descriptions: List<Description>,
    val startDateTimeIso8601: String,
    val stopDateTimeIso8601: String,
    val startDateTimeIso8601Unrounded: String,
    val stopDateTimeIso8601Unrounded: String,
    val title: String,
    val ratings: List<ProgramRating>
) {
    /**
     * Compares by value, not identity. Any Program whose fields all equal EMPTY's counts as empty.
     */
    fun isEmptyProgram() = this == EMPTY

    /**
     * Only the first description reaches the host, or an empty text when there is none. Times stay
     * in Unix seconds.
     */
    fun toClientProgram() = ClientProgram(
        id = id,
        programmeId = programmeId,
        title = title,
        startTime = period.startTime,
        endTime = period.endTime,
        description = descriptions.firstOrNull()?.description ?: "",
        advertsAllowed = advertsAllowed
    )

    companion object {
        // advertsAllowed is true here, unlike the other blank fields, so an empty programme does
        // not forbid ads.
        private val EMPTY = Program(
            "", Period.emptyPeriod(), "", "", "", "", "", emptyList(), emptyList(), true,
            emptyList(), emptyList(), "", "", "", "", "", emptyList()
        )

        // Always returns the same shared instance.
        @JvmStatic
        fun emptyProgram() = EMPTY
    }
}

/** The current programme as the host app gets it; times are Unix seconds. */
data class ClientProgram(
    val id: String,
    val programmeId: String,
    val title: String,
    val startTime: Long,
    val endTime: Long,
    val description: String,
    val advertsAllowed: Boolean
)

/** Where and how often the EPG is fetched (API period) and re-evaluated (refresh period), in ms. */
data class EpgInitialData(
    val url: String,
    val epgApiRequestRepeatSec: Long,
    val epgRefreshRepeatSec: Long
)
