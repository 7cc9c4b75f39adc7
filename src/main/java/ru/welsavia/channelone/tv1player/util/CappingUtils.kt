/*
 * Downloads the forced capping config: a GET request on the shared OkHttp client, run on the IO
 * dispatcher, with the JSON body parsed by Gson into ForceCappingResult. The expected shape is
 * {"result": {"forced_capping_max_bitrate_kbps": n}}, and only the nested Config is returned.
 * Every failure returns null and goes to the listener, either with an HTTP code or as a parse
 * error.
 */
package ru.welsavia.channelone.tv1player.util

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import ru.welsavia.channelone.tv1player.api.RetrofitSimpleClient
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener

object CappingUtils {

    /**
     * Gson target for the response. config stays null when the "result" key is missing.
     */
    class ForceCappingResult(@SerializedName("result") val config: Config?) {

        /**
         * Maximum bitrate in kbps. It is null when the field is absent from "result".
         */
        class Config(@SerializedName("forced_capping_max_bitrate_kbps") val forcedCappingMaxBitrateKbps: Int?)
    }

    suspend fun fetchForceCapping(url: String, onErrorListener: SecondaryApiErrorListener): ForceCappingResult.Config? {
        // Moving the blocking execute() call to Dispatchers.IO keeps a suspend caller on the main
        // thread from blocking.
        return withContext(Dispatchers.IO) {
            try {
                // Request.Builder().url() throws IllegalArgumentException for a malformed URL;
                // that exception is caught below.
                val request = Request.Builder().url(url).build()
                val response = RetrofitSimpleClient.getOkHttpClient().newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string()
                    // A missing body returns null without notifying the listener.
                    if (body != null) {
                        return@withContext Gson().fromJson(body, ForceCappingResult::class.java).config
                    } else return@withContext null
                } else {
                    // The body is never read on this path, so the response is closed before the
                    // error is reported.
                    response.close()
                    onErrorListener.onRequestHttpErrorCode(
                            response.code,
                            url,
                            Exception("Bad response")
                    )
                    null
                }
            } catch (ex: JsonSyntaxException) {
                onErrorListener.onParseResponseError(
                        url,
                        ex
                )
                Loggi.e("GET_FORCE_CAPPING_CONFIG", "Cannot parse json response", ex)
                null
            } catch (ex: IOException) {
                // Network I/O failures have no real HTTP status, so they are reported with a fixed
                // code of 400.
                onErrorListener.onRequestHttpErrorCode(
                        400,
                        url,
                        ex
                )
                Loggi.e("GET_FORCE_CAPPING_CONFIG", "Response error", ex)
                null
            } catch (ex: IllegalArgumentException) {
                // A malformed URL is also reported as code 400.
                onErrorListener.onRequestHttpErrorCode(
                        400,
                        url,
                        ex
                )
                Loggi.e("GET_FORCE_CAPPING_CONFIG", "Incorrect url", ex)
                null
            } catch (ex: Exception) {
                // Any other exception is reported as a parse error.
                onErrorListener.onParseResponseError(
                        url,
                        ex
                )
                Loggi.e("GET_FORCE_CAPPING_CONFIG", "Response error", ex)
                null
            }
        }
    }
}
