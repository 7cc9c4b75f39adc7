/*
 * Fetches an EPG document from the configured URL, works out which program is on air by the
 * server's clock, and tells the EPG listener when the program or the TVIS URL changes.
 * firstOnceRequest fetches once and refreshes straight away, while startEpgApiRequestLoop fetches
 * after each delay and restarts an inner loop that keeps re-evaluating the latest response. Both
 * paths go through getEpgResponseData, which records the clock shift, and refreshEpgData, which
 * sets the program, ads, TVIS URL and tracking fields read by the getters. releaseEpgProvider
 * cancels both loops.
 */
package ru.welsavia.channelone.tv1player.epg

import com.google.gson.stream.MalformedJsonException

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Retrofit

import ru.welsavia.channelone.tv1player.api.EpgApi
import ru.welsavia.channelone.tv1player.api.entries.AdPositionEntry
import ru.welsavia.channelone.tv1player.api.entries.Tracking
import ru.welsavia.channelone.tv1player.api.entries.TvisEntry
import ru.welsavia.channelone.tv1player.entities.EpgProgramData
import ru.welsavia.channelone.tv1player.epg.mapper.EpgMapper
import ru.welsavia.channelone.tv1player.epg.model.ClientProgram
import ru.welsavia.channelone.tv1player.epg.model.Epg
import ru.welsavia.channelone.tv1player.epg.model.EpgInitialData
import ru.welsavia.channelone.tv1player.epg.model.EpgResponse
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.util.HttpRequestException
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.TimeUtils
import ru.welsavia.channelone.tv1player.util.awaitResponse

class EpgProvider(
    private val epgInitialData: EpgInitialData,
    private val epgListener: InternalEpgListener,
    private val epgApiListener: EpgApiListener,
    private val retrofit: Retrofit
) {

    companion object {
        private const val DATE_HEADER_NAME = "date"

        const val DEFAULT_API_REFRESH_PERIOD = 60_000L * 5L
        const val DEFAULT_EPG_REFRESH_PERIOD = 10_000L
    }

    /**
     * Inner loop that replays the latest response; refreshEpgConfigJob is the outer fetching loop.
     * Each is cancelled before being replaced, so at most one of each runs.
     */
    private var refreshJob: Job? = null
    private var refreshEpgConfigJob: Job? = null

    private var currentProgram: Program? = null
    private var currentAds: List<AdPositionEntry>? = null
    private var currentTvisEntry: String? = null
    private var currentTracking: Tracking? = null

    /**
     * Milliseconds by which the local clock is ahead of the server's Date header; local 1,000,500
     * against server 1,000,000 gives 500.
     */
    private var timestampShift: Long = 0L

    /**
     * Returns null on any failure. HTTP errors and malformed JSON are also reported to
     * epgApiListener, while other exceptions are only logged.
     */
    private suspend fun getEpgResponseData(): EpgResponse? {
        return try {
            val epgApi = retrofit.create(EpgApi::class.java)

            val response = epgApi.getEpg(epgInitialData.url).awaitResponse()

            Loggi.d("EPG_GET task completed")

            // With no date header, the fallback is a fresh local Date, so the shift comes out as
            // zero or a few milliseconds.
            timestampShift = Date().time - (response.headers()
                .getDate(DATE_HEADER_NAME) ?: Date()).time

            return response.body()
        } catch (httpException: HttpRequestException) {
            Loggi.w("Epg response has http error")
            epgApiListener.onEpgApiRequestHttpErrorCode(
                httpException.code,
                epgInitialData.url,
                httpException
            )
            null
        } catch (jsonException: MalformedJsonException) {
            Loggi.w("Epg response parse error. ${jsonException.message}")
            epgApiListener.onEpgApiParseResponseError(epgInitialData.url, jsonException)
            null
        } catch (e: Exception) {
            Loggi.w("Epg is unavailable", e)
            null
        }
    }

    suspend fun firstOnceRequest() =
        withContext(Dispatchers.IO) {
            // An empty URL means no request and no change to any state.
            if (epgInitialData.url.isEmpty()) return@withContext
            val response = getEpgResponseData()
            refreshEpgData(response)
        }

    suspend fun startEpgApiRequestLoop() =
        coroutineScope {
            if (epgInitialData.url.isEmpty()) return@coroutineScope

            refreshEpgConfigJob?.cancel()
            // The job is a child of coroutineScope, so this call suspends until the job is
            // cancelled. Its first fetch waits one full delay.
            refreshEpgConfigJob = launch(Dispatchers.IO) {
                while (isActive) {
                    delay(epgInitialData.epgApiRequestRepeatSec)
                    val response = getEpgResponseData()
                    // A null response returns before the old refreshJob is cancelled, so the
                    // previous data keeps being replayed.
                    startAsyncRefreshEpgDataLoop(response)
                }
            }
        }

    /**
     * The receiver is the outer job's scope, so refreshJob is its child and is cancelled along
     * with it.
     */
    private fun CoroutineScope.startAsyncRefreshEpgDataLoop(epgResponse: EpgResponse?) =
        run {
            if (epgResponse == null) return@run

            refreshJob?.cancel()
            refreshJob = launch(Dispatchers.IO) {
                while (isActive) {
                    // Re-running on the same response lets the current program advance as time
                    // passes without a new fetch.
                    refreshEpgData(epgResponse)
                    delay(epgInitialData.epgRefreshRepeatSec)
                }
            }
        }

    private suspend fun refreshEpgData(epgResponse: EpgResponse?) =
        withContext(Dispatchers.IO) {
            if (epgResponse == null || epgResponse.programmes == null) {
                Loggi.w("Epg response is empty")
                return@withContext
            }

            val epgProgramsData =
                epgResponse.programmes.map {
                    EpgMapper.mapProgram(it, epgResponse.id)
                }

            val epgData = EpgMapper.map(epgResponse, epgProgramsData.map { it.program })
            // Takes the stored shift off the local time, giving the server's clock. If the shift
            // was never set because no response has succeeded, the local time is used as is.
            val timestamp = Date().time - timestampShift
            Loggi.d("EPG_TIMESTAMP $timestamp")
            val program = findCurrentProgram(epgData.epg, timestamp)
            // An empty program never replaces the stored one or fires an event, so in a gap
            // between programs getCurrentProgram still returns the last one.
            if (currentProgram != program && !program.isEmptyProgram()) {
                currentProgram = program
                epgListener.newProgramStarted(program)
            }

            // Entries attached to the matched program take precedence over the channel-wide list.
            // The channel-wide list is used when no program data matches or its own entry is null.
            // TVIS entries and tracking follow the same rule.
            currentAds = findActualAds(epgData.adPositions, epgProgramsData, program)

            val tvisEntries = findActualTvisServer(epgData.tvisEntries, epgProgramsData, program)
            val newTvisUrl = tvisEntries?.firstOrNull()?.tvisUrl
            // This also fires when the URL becomes null. The listener gets no argument and reads
            // the new value through getCurrentTvisUrl.
            if (newTvisUrl != currentTvisEntry) {
                currentTvisEntry = newTvisUrl
                epgListener.onTvisUrlChanged()
            }

            currentTracking = findActualTracking(epgData.tracking, epgProgramsData, program)

            Loggi.d("EPG_REFRESH task completed")
        }

    /**
     * Before any program has matched, this returns a new empty program.
     */
    fun getCurrentProgram(): Program = currentProgram ?: Program.emptyProgram()

    fun getCurrentAd(): List<AdPositionEntry>? = currentAds

    fun getCurrentTvisUrl(): String? = currentTvisEntry

    fun getCurrentTracking(): Tracking? = currentTracking

    fun getCurrentClientProgram(): ClientProgram {
        return getCurrentProgram().toClientProgram()
    }

    fun releaseEpgProvider() {
        Loggi.d("Release epg provider")

        refreshEpgConfigJob?.cancel()
        refreshJob?.cancel()
    }

    /**
     * Both bounds are strict, so a timestamp equal to a program's start or end second matches
     * none. For example, a program from 100 to 200 seconds is not found at exactly 100 seconds.
     */
    private fun findCurrentProgram(epg: Epg, timestamp: Long): Program {
        return epg.programs.find {
            it.period.startTime < TimeUtils.msToSeconds(timestamp) && it.period.endTime > TimeUtils.msToSeconds(
                timestamp
            )
        } ?: Program.emptyProgram()
    }

    private fun findActualAds(
        epgAd: List<AdPositionEntry>,
        epgProgramsData: List<EpgProgramData>,
        currentProgram: Program?
    ): List<AdPositionEntry> {
        if (currentProgram == null) return epgAd
        val adFromChannelEpg = epgProgramsData.find { it.program == currentProgram }?.adPositions
        return adFromChannelEpg ?: epgAd
    }

    private fun findActualTvisServer(
        tvisEntries: List<TvisEntry>?,
        epgProgramsData: List<EpgProgramData>,
        currentProgram: Program?
    ): List<TvisEntry>? {
        if (currentProgram == null) return tvisEntries
        val tvisFromChannelEpg =
            epgProgramsData.find { it.program == currentProgram }?.tvisEntries
        return tvisFromChannelEpg ?: tvisEntries
    }

    private fun findActualTracking(
        tracking: Tracking?,
        epgProgramsData: List<EpgProgramData>,
        currentProgram: Program?
    ): Tracking? {
        if (currentProgram == null) return tracking
        val trackingFromChannelEpg =
            epgProgramsData.find { it.program == currentProgram }?.tracking
        return trackingFromChannelEpg ?: tracking
    }
}
