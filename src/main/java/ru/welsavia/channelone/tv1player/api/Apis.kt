/*
 * Retrofit interfaces for the player's JSON APIs. Each method takes the whole request URL through
 * @Url, so no path is fixed here. Each returns a Call that the caller must execute or enqueue.
 */
package ru.welsavia.channelone.tv1player.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url
import ru.welsavia.channelone.tv1player.api.entries.AdInjectSchedule
import ru.welsavia.channelone.tv1player.api.entries.LiveStreamList
import ru.welsavia.channelone.tv1player.api.entries.LiveStreamSession
import ru.welsavia.channelone.tv1player.api.entries.ProxyTypeResponse
import ru.welsavia.channelone.tv1player.api.entries.RestrictionsResult
import ru.welsavia.channelone.tv1player.api.entries.TimezoneApiResult
import ru.welsavia.channelone.tv1player.epg.model.EpgResponse

/**
 * The session token and the stream list come from separate URLs, both given whole by the caller.
 */
internal interface LiveStreamApi {
    @GET
    fun getLiveStreamSession(@Url url: String): Call<LiveStreamSession>

    @GET
    fun getStreamList(@Url url: String): Call<LiveStreamList>
}

internal interface ProxyTypeApi {
    @GET
    fun getProxyType(@Url url: String): Call<ProxyTypeResponse>
}

internal interface TimezoneApi {
    @GET
    fun getTimezone(@Url url: String): Call<TimezoneApiResult>
}

/**
 * Public, like RestrictionsScheduleApi, while the other interfaces here are internal.
 */
interface EpgApi {
    @GET
    fun getEpg(@Url url: String): Call<EpgResponse>
}

internal interface AdInjectionScheduleApi {
    @GET
    fun getAdInjectionSchedule(@Url url: String): Call<AdInjectSchedule>
}

interface RestrictionsScheduleApi {
    @GET
    fun getRestrictionsSchedule(@Url url: String): Call<RestrictionsResult>
}
