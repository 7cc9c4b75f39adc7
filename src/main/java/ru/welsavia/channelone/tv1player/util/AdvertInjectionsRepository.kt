/*
 * Fetches an advert injection schedule from a configured URL through a Retrofit API, turning every
 * failure into a null result. Instances are built only through createInstance, which creates the
 * API from the Retrofit it is given. schedule() runs the request synchronously on the calling
 * thread. HTTP error statuses, timeouts, unknown hosts and malformed JSON are reported to the
 * SecondaryApiErrorListener, while other exceptions are only logged.
 */
package ru.welsavia.channelone.tv1player.util

import com.google.gson.stream.MalformedJsonException

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.Retrofit

import ru.welsavia.channelone.tv1player.api.AdInjectionScheduleApi
import ru.welsavia.channelone.tv1player.api.SecondaryApiErrorListener
import ru.welsavia.channelone.tv1player.api.entries.AdInjectSchedule

class AdvertInjectionsRepository private constructor(
        private val adInjectionScheduleApi: AdInjectionScheduleApi,
        private val scheduleUrl: String?,
        private val secondaryApiErrorListener: SecondaryApiErrorListener
) {
    /**
     * A null or empty URL returns null at once, with no request and no listener call.
     */
    internal fun schedule(): AdInjectSchedule? = if (!scheduleUrl.isNullOrEmpty()) {
        try {

            // execute() blocks the calling thread until the response arrives or an exception is
            // thrown.
            val response = adInjectionScheduleApi.getAdInjectionSchedule(scheduleUrl).execute()

            if (response.isSuccessful) {
                // A successful status still yields null when the body is empty or could not be
                // converted.
                response.body()
            } else {
                Loggi.e("Response with http error code", scheduleUrl)
                secondaryApiErrorListener.onRequestHttpErrorCode(
                        response.code(),
                        scheduleUrl,
                        HttpRequestException(response.code())
                )
                null
            }

        } catch (e: Exception) {

            // Each listed exception type maps to one listener callback. Any other exception
            // reaches the else branch, which only logs, so the listener hears nothing about it.
            when (e) {
                is MalformedJsonException -> {
                    Loggi.e("Cant parse json. ${e.message}", e)
                    secondaryApiErrorListener.onParseResponseError(
                            scheduleUrl,
                            e
                    )
                }
                is SocketTimeoutException -> {
                    Loggi.e("Response with http error code", scheduleUrl)
                    // A socket timeout is reported as an HTTP error carrying the TIMEOUT_GATEWAY
                    // code instead of a real server status.
                    secondaryApiErrorListener.onRequestHttpErrorCode(
                            TIMEOUT_GATEWAY, // Gateway timeout
                            scheduleUrl,
                            HttpRequestException(TIMEOUT_GATEWAY)
                    )
                }
                is UnknownHostException -> {
                    Loggi.e("Response with http error code", scheduleUrl)
                    // An unresolved host is reported the same way, with the HOST_NOT_FOUND code.
                    secondaryApiErrorListener.onRequestHttpErrorCode(
                            HOST_NOT_FOUND,
                            scheduleUrl,
                            HttpRequestException(HOST_NOT_FOUND)
                    )
                }
                else -> Loggi.e("Cant get ad inject schedule", e)
            }

            // Every caught failure ends as null, so callers cannot tell a failed fetch from a
            // missing schedule.
            null
        }
    } else {
        null
    }

    companion object {
        /**
         * The API interface comes from the given Retrofit instance, so that instance's base URL,
         * client and converters apply to the schedule request.
         */
        fun createInstance(
                retrofit: Retrofit,
                adInjectionScheduleUrl: String?,
                secondaryApiErrorListener: SecondaryApiErrorListener
        ): AdvertInjectionsRepository = AdvertInjectionsRepository(
                retrofit.create(AdInjectionScheduleApi::class.java),
                adInjectionScheduleUrl,
                secondaryApiErrorListener
        )
    }
}
