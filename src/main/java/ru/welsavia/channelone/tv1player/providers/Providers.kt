package ru.welsavia.channelone.tv1player.providers

import android.content.Context
import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.await

/**
 * One preferences file holds both providers' values, under different keys.
 */
private const val PREFERENCES_NAME = "valvoro_providers"

internal interface AdFoxApi {
    @GET
    fun getLpdid(@Url url: String): Call<AdFoxIdResponse>
}

internal class AdFoxIdResponse(
    @SerializedName("lpdid")
    val lpdid: String?
)

/** Keeps the AdFox lpdid that the ad and tracking URLs carry ({{AF_LPDID}}). */
internal object AdFoxProvider {
    private const val KEY_LPDID = "adfox_lpdid"

    /** Fetches the id from the config's adfox_getid_url and keeps it; a failure keeps the old one. */
    suspend fun updateLpdid(context: Context, getIdUrl: String?, client: Retrofit) {
        // No URL means no request, and any stored lpdid stays as it is.
        if (getIdUrl.isNullOrEmpty()) return
        try {
            val lpdid = client.create(AdFoxApi::class.java).getLpdid(getIdUrl).await().lpdid
            // A null or empty lpdid in the answer leaves the stored one in place.
            if (!lpdid.isNullOrEmpty()) {
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(KEY_LPDID, lpdid).apply()
            }
        } catch (e: Exception) {
            // Failures are only logged and never rethrown, so the caller goes on without an lpdid
            // update.
            Loggi.w("ADFOX", "Cannot get lpdid", e)
        }
    }

    fun getLpdid(context: Context): String? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_LPDID, null)
}

internal interface MediahillsApi {
    @GET
    fun getSocdem(@Url url: String): Call<MediahillsResponse>
}

internal class MediahillsResponse(
    @SerializedName("result")
    val result: MediahillsResult?
)

internal class MediahillsResult(
    @SerializedName("ages")
    val ages: String?,
    @SerializedName("genders")
    val genders: String?
)

/** Keeps the Mediahills audience data ({{MEMBERS_AGE}}, {{MEMBERS_GENDER}}) for the channel's EPG id. */
internal object MediahillsProvider {
    private const val KEY_AGES = "mediahills_ages"
    private const val KEY_GENDERS = "mediahills_genders"

    /**
     * Asks the socdem API with the token, the channel's EPG id and whether the video was just
     * opened (is_start=1) or a new programme began (0); keeps what it answers.
     */
    suspend fun updateMediahillsData(
        context: Context?,
        socApiUrl: String?,
        token: String?,
        isStart: Boolean,
        retrofit: Retrofit,
        apiMustacheResolver: ApiMustacheResolver,
        epgId: String?
    ) {
        // Missing any of these sends nothing, and the stored ages and genders stay.
        if (context == null || socApiUrl.isNullOrEmpty() || token.isNullOrEmpty()) return
        val base = apiMustacheResolver.createValidUrl(socApiUrl)
        // Adds with & when the filled URL already has a query, so "base?a=1" gives
        // "base?a=1&token=T&epg_id=E&is_start=1". A null epgId is sent as an empty epg_id.
        val url = base + (if (base.contains("?")) "&" else "?") +
            "token=$token&epg_id=${epgId ?: ""}&is_start=${if (isStart) 1 else 0}"
        try {
            // A null result keeps the old values. A result with null fields stores "" for them.
            val result = retrofit.create(MediahillsApi::class.java).getSocdem(url).await().result ?: return
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_AGES, result.ages ?: "")
                .putString(KEY_GENDERS, result.genders ?: "")
                .apply()
        } catch (e: Exception) {
            Loggi.w("MEDIAHILLS", "Cannot get socdem data", e)
        }
    }

    /**
     * Gives "" until a socdem answer has been stored.
     */
    fun getAges(context: Context): String =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_AGES, "") ?: ""

    fun getGenders(context: Context): String =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_GENDERS, "") ?: ""
}
