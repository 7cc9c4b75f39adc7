/*
 * Fetches the restrictions schedule synchronously from one of several configured URLs and moves to
 * the next URL after each failed attempt. createInstance builds the Retrofit API for the instance.
 * actualIndex is kept between calls, so a later call starts from whichever URL is current. Each
 * call makes one request. Failures yield null and are reported to the SecondaryApiErrorListener
 * when they map to an HTTP-style code or a parse error.
 */
package ru.welsavia.channelone.tv1player.util

import com.google.gson.stream.MalformedJsonException

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Retrofit

import ru.welsavia.channelone.tv1player.api.RestrictionsScheduleApi
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.entries.RestrictionsResult

class RestrictionsRepository private constructor(
    private val restrictionsScheduleApi: RestrictionsScheduleApi,
    private val restrictionsApiUrls: List<String>,
    private
    val secondaryApiErrorListener: SecondaryApiErrorListener
) {
    companion object {
        fun createInstance(retrofit: Retrofit, restrictionsApiUrls: List<String>, secondaryApiErrorListener: SecondaryApiErrorListener): RestrictionsRepository {
            val restrictionsScheduleApi = retrofit.create(RestrictionsScheduleApi::class.java)
            return RestrictionsRepository(
                restrictionsScheduleApi,
                restrictionsApiUrls,
                secondaryApiErrorListener
            )
        }
    }

    /**
     * Index of the URL to try; it stays on a URL while that URL keeps succeeding and wraps round
     * to 0 after the last one.
     */
    private var actualIndex = 0

    /**
     * Blocks the calling thread through execute. Returns null on an empty URL list, on any
     * failure, or on a body without restrictionApiModels.
     */
    fun restrictionsResult(): RestrictionsResult? {
        if (restrictionsApiUrls.isEmpty()) {
            return null
        }

        val actualUrl = restrictionsApiUrls[actualIndex]

        try {
            val response = restrictionsScheduleApi.getRestrictionsSchedule(actualUrl).execute()

            if (response.isSuccessful) {
                val result = response.body()
                if (result?.restrictionApiModels != null) {
                    return result
                } else {
                    Loggi.d("RESTRICTION response is not correct. Switch to next")
                    switchActualIndex()
                }
            } else {
                Loggi.e("Response with http error code", actualUrl)
                secondaryApiErrorListener.onRequestHttpErrorCode(
                    response.code(),
                    actualUrl,
                    HttpRequestException(response.code())
                )
                switchActualIndex()
            }

        } catch (exception: Exception) {
            when (exception) {
                is MalformedJsonException -> {
                    Loggi.e("Cant parse json. ${exception.message}", exception)
                    secondaryApiErrorListener.onParseResponseError(
                        actualUrl,
                        exception
                    )
                }
                is SocketTimeoutException -> {
                    // Timeouts and unknown hosts have no HTTP reply, so they are reported with the
                    // codes TIMEOUT_GATEWAY and HOST_NOT_FOUND through the same callback as real
                    // status errors.
                    Loggi.e("Response with http error code", actualUrl)
                    secondaryApiErrorListener.onRequestHttpErrorCode(TIMEOUT_GATEWAY,
                        actualUrl,
                        HttpRequestException(
                            TIMEOUT_GATEWAY
                        )
                    )
                }
                is UnknownHostException -> {
                    Loggi.e("Response with http error code", actualUrl)
                    secondaryApiErrorListener.onRequestHttpErrorCode(
                        HOST_NOT_FOUND,
                        actualUrl,
                        HttpRequestException(
                            HOST_NOT_FOUND
                        )
                    )
                }
                else -> {
                    // Other exceptions are only logged and not sent to the listener, but they
                    // still advance to the next URL below.
                    Loggi.e("RESTRICTIONS_API_ERROR: cant get restrictionApiModels schedule", exception)
                }
            }
            switchActualIndex()
        }

        return null
    }

    private fun switchActualIndex() {
        // With three URLs the index runs 0, 1, 2, 0; with one URL it stays at 0.
        if (actualIndex < restrictionsApiUrls.size - 1) {
            actualIndex++
        } else {
            actualIndex = 0
        }
    }
}
