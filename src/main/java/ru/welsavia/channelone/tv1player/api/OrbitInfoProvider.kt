/*
 * Picks the orbit whose stream data is passed to StreamDataCallback, using one of three sources: a
 * timezone API lookup, the timezone the client selected, or the configured default. getTimezone
 * chooses the path, and each finished path ends in sendCustomStreamData or sendDefaultStreamData,
 * which call sendSelectedOrbit and then collectStreamData. The API request is asynchronous and is
 * kept in activeCalls, so cancelActiveCall can cancel it. An error, an empty response or an orbit
 * that cannot be matched all fall back to default data, while a cancelled call sends nothing.
 */
package ru.welsavia.channelone.tv1player.api

import com.google.gson.stream.MalformedJsonException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import ru.welsavia.channelone.tv1player.api.entries.TimezoneApiResult
import ru.welsavia.channelone.tv1player.api.entries.TimezoneResponse
import ru.welsavia.channelone.tv1player.api.mappers.OrbitTrackingInfoMapper
import ru.welsavia.channelone.tv1player.api.model.Orbit
import ru.welsavia.channelone.tv1player.api.model.OrbitTrackingData
import ru.welsavia.channelone.tv1player.player.LiveStreamApiDataSourceMapper
import ru.welsavia.channelone.tv1player.player.PlayerConfiguration
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.player.model.mapper.OrbitInfoMapper
import ru.welsavia.channelone.tv1player.util.HttpRequestException
import ru.welsavia.channelone.tv1player.util.Loggi

internal class OrbitInfoProvider(
    private val retrofit: Retrofit,
    private val playerConfiguration: PlayerConfiguration,
    private val streamDataCallback: StreamDataCallback,
    private val secondaryApiErrorListener: SecondaryApiErrorListener
) {

    /**
     * Holds the requests still in flight; each call removes itself in its own onResponse or
     * onFailure, so cancelActiveCall only cancels and leaves removal to the callbacks.
     */
    private var activeCalls: MutableList<Call<TimezoneApiResult>> = mutableListOf()

    fun cancelActiveCall() {
        activeCalls.forEach { it.cancel() }
    }

    fun setUpCurrentOrbit() {
        getTimezone()
    }

    private fun getTimezone() {
        // если orbits заданы, значит используется алгоритм определения орбиты
        val needOrbitFind =
            isOrbitConfigurationValid() && playerConfiguration.clientSelectedTimezone == null

        val useClientTimezone =
            playerConfiguration.clientSelectedTimezone != null && playerConfiguration.abilityToChangeTargetRegionInPartnerApp

        when {
            needOrbitFind -> {
                // берем данные стрима из ответа на timezone api
                val timezoneApi = retrofit.create(TimezoneApi::class.java)

                val timezoneApiUrl = playerConfiguration.timezoneApiUrl
                // The property is copied into a local so it can be used as non-null inside the
                // callback; if it is null, the caller still gets default data.
                if (timezoneApiUrl == null) {
                    sendDefaultStreamData()
                    return
                }

                val call = timezoneApi.getTimezone(timezoneApiUrl)
                activeCalls.add(call)

                call.enqueue(object : Callback<TimezoneApiResult> {
                    override fun onResponse(
                        call: Call<TimezoneApiResult>,
                        response: Response<TimezoneApiResult>
                    ) {
                        // Removing the call first keeps the list accurate whatever the outcome
                        // below.
                        activeCalls.remove(call)

                        // если код ответа не в диапазоне 200
                        if (!response.isSuccessful) {
                            Loggi.w(
                                "TIMEZONE_API_ERROR response is not valid",
                                timezoneApiUrl
                            )

                            secondaryApiErrorListener.onRequestHttpErrorCode(
                                response.code(),
                                timezoneApiUrl,
                                HttpRequestException(response.code())
                            )

                            sendDefaultStreamData()
                            return
                        }

                        // A missing body or a null result both lead to default data.
                        val timezoneResponse = response.body()?.result
                        if (timezoneResponse == null) {
                            sendDefaultStreamData()
                            return
                        }
                        // Matching is attempted only when hasData is true; otherwise default data
                        // is sent.
                        if (timezoneResponse.hasData()) {
                            // делаем алгоритм нахождения таргетированной орбиты, если все данные успешно подтянулись
                            val currentOrbit = findCurrentOrbit(timezoneResponse)
                            sendOrbit(currentOrbit)
                        } else {
                            sendDefaultStreamData()
                        }
                    }

                    override fun onFailure(call: Call<TimezoneApiResult>, t: Throwable) {
                        activeCalls.remove(call)

                        // A parse error is reported to the listener, but it still falls through to
                        // the default data below unless the call was cancelled.
                        if (t is MalformedJsonException) {
                            Loggi.e("TIMEZONE_API_ERROR data parse error", t)
                            secondaryApiErrorListener.onParseResponseError(timezoneApiUrl, t)
                        }
                        // A call cancelled through cancelActiveCall is the only failure that sends
                        // nothing, so the callback is not fed after the caller has stopped.
                        if (call.isCanceled) {
                            Loggi.w("Timezone call is cancelled.")
                        } else {
                            sendDefaultStreamData()
                        }
                    }
                })
            }
            useClientTimezone -> {
                // The !! cannot fail here because useClientTimezone requires a non-null timezone.
                // The first orbit listing that timezone wins, and if none matches, sendOrbit falls
                // back to default data.
                val currentOrbit =
                    playerConfiguration.orbits.firstOrNull { orbit -> orbit.timezones.contains(playerConfiguration.clientSelectedTimezone!!) }
                sendOrbit(currentOrbit)
            }
            else -> {
                sendDefaultStreamData()
            }
        }
    }

    /**
     * The orbit info, the stream data and the tracking data are all derived from the same orbit,
     * and the selected orbit is reported before the stream data.
     */
    private fun sendCustomStreamData(currentOrbit: Orbit) {
        val streamData = LiveStreamApiDataSourceMapper.mapFromOrbit(playerConfiguration, currentOrbit)
        val orbitTrackingData =
            currentOrbit.let { OrbitTrackingInfoMapper.map(it) }
        val selectedOrbit = currentOrbit.let { OrbitInfoMapper.map(it) }

        streamDataCallback.sendSelectedOrbit(selectedOrbit)
        streamDataCallback.collectStreamData(streamData, orbitTrackingData)
    }

    private fun sendDefaultStreamData() {
        val streamData = LiveStreamApiDataSourceMapper.mapFromPlayerConfig(playerConfiguration)

        // The default case builds its orbit info from defaultTimezone and pairs it with empty
        // tracking data.
        val defaultOrbit = OrbitInfo.createOrbitInfoFromTimeZone(playerConfiguration.defaultTimezone)
        val orbitTrackingData = OrbitTrackingData.createEmptyOrbitTrackingData()

        streamDataCallback.sendSelectedOrbit(defaultOrbit)
        streamDataCallback.collectStreamData(streamData, orbitTrackingData)
    }

    /**
     * Criteria are tried from most to least specific: geoNameId, then regionIsoCode, then
     * timezone. For example, if orbit A matches only by timezone and orbit B matches by
     * regionIsoCode, B is chosen even when A comes first in the list.
     */
    private fun findCurrentOrbit(timezoneResponse: TimezoneResponse?) : Orbit? {
        timezoneResponse ?: return null

        // поиск по трем параметрам - начиная с более детального

        // поиск по geoId
        var currentOrbit =
            playerConfiguration.orbits.firstOrNull { orbit -> orbit.geoNameIds.contains(timezoneResponse.geoNameId) }
        if (currentOrbit != null) {
            return currentOrbit
        }

        // поиск по regionIsoCode
        currentOrbit =
            playerConfiguration.orbits.firstOrNull { orbit -> orbit.regionIsoCode.contains(timezoneResponse.regionIsoCode) }
        if (currentOrbit != null) {
            return currentOrbit
        }

        // поиск по таймзоне
        currentOrbit =
            playerConfiguration.orbits.firstOrNull { orbit -> orbit.timezones.contains(timezoneResponse.timezone) }
        if (currentOrbit != null) {
            return currentOrbit
        }

        return null
    }

    private fun sendOrbit(currentOrbit: Orbit?) {
        if (currentOrbit == null) {
            sendDefaultStreamData()
        } else {
            sendCustomStreamData(currentOrbit)
        }
    }

    /**
     * An empty URL counts as missing, the same as null.
     */
    private fun isOrbitConfigurationValid(): Boolean {
        return !playerConfiguration.timezoneApiUrl.isNullOrEmpty() &&
                playerConfiguration.orbits.isNotEmpty()
    }
}
