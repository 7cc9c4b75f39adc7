/*
 * Turns a base64-encoded access token from a Bundle into a VLightConfig with two resolved URLs,
 * then uses that config to choose a stream URL. getAndDecodeToken runs first. getActualUrl then
 * asks the unbeat URL for a lock flag and fetches the beat URL only when there is no lock. Both
 * network calls make blocking OkHttp requests on Dispatchers.IO and turn failures into default
 * results instead of throwing.
 */
package ru.welsavia.channelone.tv1player.util

import android.os.Bundle
import android.webkit.URLUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient
import ru.welsavia.channelone.tv1player.api.entries.VLightBeatEntry
import ru.welsavia.channelone.tv1player.api.entries.VLightUnBeatEntry
import ru.welsavia.channelone.tv1player.entities.VLightConfig
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver

object VLightUtils {

    private const val ARGUMENT_ACCESS_TOKEN = "access_token"
    private const val VLIGHT_LOG_TAG = "GET_RESERVE_FLAG"

    fun getAndDecodeToken(
        arguments: Bundle?,
        apiMustacheResolver: ApiMustacheResolver
    ): VLightConfig? {
        val accessToken = arguments?.getString(ARGUMENT_ACCESS_TOKEN)

        // A missing token falls back to "{}", which parses to a result with no config, so both
        // URLs come out null rather than the call failing. Whatever StringUtils.base64Decode
        // returns is handed to Gson as JSON text.
        val tokenJson = accessToken?.let { StringUtils.base64Decode(it) } ?: "{}"
        // Any parse or URL-resolution exception is logged and yields null, while a token without a
        // "result" object still yields a config whose two URLs are null.
        return try {
            val vlightResult = Gson().fromJson(tokenJson, JsonVLightResult::class.java)
            val vLightConfig = vlightResult?.vLightConfig
            VLightConfig(
                vLightConfig?.vlbeat?.let { apiMustacheResolver.createValidUrl(it) },
                vLightConfig?.vlunbeat?.let { apiMustacheResolver.createValidUrl(it) }
            )
        } catch (e: Exception) {
            Loggi.e(VLIGHT_LOG_TAG, "Cannot parse token", e)
            null
        }
    }

    /**
     * A lock outranks the beat URL: a locked result carries no URL but sets needToSwitch to true,
     * and otherwise the beat fetch alone decides the result.
     */
    suspend fun getActualUrl(vlightConfig: VLightConfig?): FetchVLightBeatResult {
        return if (checkIsVLightLock(vlightConfig)) {
            FetchVLightBeatResult(null, true)
        } else {
            fetchVLightBeatUrl(vlightConfig)
        }
    }

    private suspend fun checkIsVLightLock(
        vlightConfig: VLightConfig?
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A missing unbeat URL counts as "not locked", so getActualUrl goes on to the beat
            // fetch.
            val url = vlightConfig?.vlunbeat ?: return@withContext false
            val request = Request.Builder()
                .url(url)
                .build()

            val responseJson: String? = RetrofitSimpleClient.getOkHttpClient()
                .newCall(request)
                .execute()
                .body
                ?.string()

            val entry = Gson().fromJson(responseJson, VLightUnBeatEntry::class.java)
            // Only a lock string that parses to the integer 1 counts as locked. Values such as
            // "0", "true", a missing field or non-numeric text all give false.
            entry?.result?.lock?.toIntOrNull() == 1
        } catch (e: Exception) {
            Loggi.e(VLIGHT_LOG_TAG, "Cannot getting lock flag", e)
            false
        }
    }

    /**
     * needToSwitch is false when there is no beat URL, the HTTP status is unsuccessful, or an
     * IOException occurs. It is true when a response arrived but gave no usable URL, or when
     * another exception is thrown.
     */
    private suspend fun fetchVLightBeatUrl(
        vlightConfig: VLightConfig?
    ): FetchVLightBeatResult = withContext(Dispatchers.IO) {
        try {
            val url = vlightConfig?.vlbeat ?: return@withContext FetchVLightBeatResult(null, false)
            val request = Request.Builder()
                .url(url)
                .build()

            val call = RetrofitSimpleClient.getOkHttpClient().newCall(request)
            val response = call.execute()
            if (!response.isSuccessful) {
                return@withContext FetchVLightBeatResult(null, false)
            }

            val responseJson: String = response.body?.string()
                ?: return@withContext FetchVLightBeatResult(null, true)

            val entry = Gson().fromJson(responseJson, VLightBeatEntry::class.java)
            val resultUrl = entry?.result?.vlightUrl

            // For example, an empty or malformed vlightUrl becomes null while needToSwitch stays
            // true.
            val actualUrl = resultUrl
                ?.takeIf { it.isNotEmpty() && URLUtil.isValidUrl(it) }

            FetchVLightBeatResult(actualUrl, true)
        } catch (e: JsonSyntaxException) {
            Loggi.e(VLIGHT_LOG_TAG, "Cannot parse json response", e)
            FetchVLightBeatResult(null, true)
        } catch (e: IOException) {
            Loggi.e(VLIGHT_LOG_TAG, "Response error", e)
            FetchVLightBeatResult(null, needToSwitch = false)
        } catch (e: Exception) {
            Loggi.e(VLIGHT_LOG_TAG, "Response error", e)
            FetchVLightBeatResult(null, true)
        }
    }

    class FetchVLightBeatResult(
        val url: String?,
        val needToSwitch: Boolean
    )

    /**
     * Gson target that maps the token's "result" object onto VLightConfig, whose vlbeat and
     * vlunbeat fields hold the raw values before createValidUrl resolves them.
     */
    class JsonVLightResult(
        @SerializedName("result")
        val vLightConfig: VLightConfig?
    )
}
