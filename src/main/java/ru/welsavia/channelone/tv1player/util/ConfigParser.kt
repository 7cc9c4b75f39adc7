/*
 * Fetches a remote JSON config on the IO dispatcher, records a SHA-256 checksum of the raw body
 * with the resolver, and parses the body into a JsonRpcResult with Gson. Each outcome is returned
 * as a ParserResult case, so callers branch on the result instead of catching exceptions. URL
 * validation, download, checksum and parsing run in that order, and each step can end the call
 * early.
 */
package ru.welsavia.channelone.tv1player.util

import android.webkit.URLUtil
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.welsavia.channelone.tv1player.api.entries.JsonRpcResult
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver

internal class ConfigParser(private val httpClient: OkHttpClient) {
    suspend fun parse(remoteConfigUrl: String, apiMustacheResolver: ApiMustacheResolver): ParserResult =
            withContext(Dispatchers.IO) {
                // Malformed URLs are rejected here, before any request is built.
                if (!URLUtil.isValidUrl(remoteConfigUrl)) {
                    return@withContext ParserResult.IncorrectUrlError
                }
                var body: String
                try {
                    val request = Request.Builder()
                            .url(remoteConfigUrl)
                            .build()

                    val response = httpClient.newCall(request).execute()
                    // A non-successful status gives NetworkError, while a successful response with
                    // no body gives ParserError.
                    body = if (response.isSuccessful) response.body?.string()
                            ?: return@withContext ParserResult.ParserError
                    else return@withContext ParserResult.NetworkError
                } catch (e: Exception) {
                    // Any exception from building or executing the request maps to NetworkError.
                    return@withContext ParserResult.NetworkError
                }

                // The checksum is stored before parsing, so it is set even when the JSON then
                // fails to parse.
                apiMustacheResolver.setConfigCheckSum(StringUtils.sha256(body))
                try {
                    return@withContext ParserResult.Finish(Gson().fromJson(body, JsonRpcResult::class.java))
                } catch (e: Exception) {
                    return@withContext ParserResult.ParserError
                }
            }

    sealed class ParserResult {
        data class Finish(val config: JsonRpcResult) : ParserResult()
        object NetworkError : ParserResult()
        object IncorrectUrlError : ParserResult()
        object ParserError : ParserResult()
    }
}
