/*
 * Fetches the data needed to start a live stream and hands the result, or an error code, to a
 * listener. When proxy-type URLs are configured, it first asks them whether the user is blocked.
 * It then requests a session token and a stream list at the same time, and maps the two into a
 * LiveStreamInfo. Each endpoint family has its own URL queue: every attempt polls one URL, fills
 * in its mustache placeholders, runs the Retrofit call on the IO dispatcher, and on failure calls
 * itself again with the next URL. Calls in flight are kept in activeCalls so that cancelActiveCall
 * can abort them.
 */
package ru.welsavia.channelone.tv1player.api

import com.google.gson.stream.MalformedJsonException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Retrofit
import ru.welsavia.channelone.tv1player.api.entries.LiveStreamList
import ru.welsavia.channelone.tv1player.api.entries.LiveStreamSession
import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.exceptions.StreamFormatInfoException
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo
import ru.welsavia.channelone.tv1player.player.model.mapper.LiveInfoStreamMapper
import ru.welsavia.channelone.tv1player.tracker.internal.model.ApiMustacheResolver
import ru.welsavia.channelone.tv1player.util.CollectionUtils
import ru.welsavia.channelone.tv1player.util.HttpRequestException
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.await
import ru.welsavia.channelone.tv1player.util.StringUtils

internal class LiveStreamInfoProvider(
    retrofit: Retrofit,
    liveStreamApiDataSource: LiveStreamApiDataSource,
    private val apiMustacheResolver: ApiMustacheResolver,
    private val teleportConfig: TeleportConfig,
) : CoroutineScope {

    /**
     * Set by requestLiveStreamInfo. Every private method reports through it, so it must be
     * assigned before any of them run.
     */
    private lateinit var listener: LiveStreamPlaylistListener

    /**
     * Coroutines start on the main dispatcher. Callbacks fired inside withContext(Dispatchers.IO),
     * such as PTB, API1NW and the secondary-API errors, reach the listener on an IO thread
     * instead.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Parent of every launched request. cancelActiveCall cancels only its children, so the job
     * stays active and later requests can still launch.
     */
    private val job: CompletableJob = Job()

    private val liveStreamApi = retrofit.create(LiveStreamApi::class.java)

    private val proxyTypeApi = retrofit.create(ProxyTypeApi::class.java)
    private val proxyTypeQueue = CollectionUtils.createValidQueue(liveStreamApiDataSource.proxyTypeUrls)

    /**
     * Combines the single apiUrl with apiUrls. If the queue is empty, requestLiveStreamInfo
     * reports API1UN at once and makes no calls.
     */
    private val streamApiUrlsQueue = CollectionUtils.createValidQueue(
        liveStreamApiDataSource.apiUrl,
        liveStreamApiDataSource.apiUrls
    )
    private val apiHlsUrlsQueue = CollectionUtils.createValidQueue(
        liveStreamApiDataSource.apiHlsUrl,
        liveStreamApiDataSource.apiHlsUrls
    )

    // Added to and removed from on IO threads while cancelActiveCall walks it on main.
    private val activeCalls = CopyOnWriteArrayList<Call<*>>()

    /**
     * Attempts poll URLs off the shared queues, so a later call to this method starts with
     * whatever URLs earlier attempts left behind.
     */
    fun requestLiveStreamInfo(listener: LiveStreamPlaylistListener) {
        this.listener = listener
        if (streamApiUrlsQueue.isEmpty()) {
            listener.onError(ErrorId.API1UN)
        } else {
            launch {
                // A true result means PTB has already been sent to the listener.
                if (checkUserIsBlocking()) return@launch

                // The session and list requests run concurrently. A null session is passed on to
                // the mapper as is, but a null list ends the request, because getLiveStreamList
                // has already reported API1NW or the call was cancelled.
                val urlSession = async { getLiveStreamSession() }
                val streamList = async { getLiveStreamList() }
                val session = urlSession.await()
                val list = streamList.await() ?: return@launch
                processFinalResult(session, list)
            }
        }
    }

    /** Also cancels the request's coroutines, so no next URL is tried and no callback fires. */
    fun cancelActiveCall() {
        job.cancelChildren()
        activeCalls.forEach { it?.cancel() }
        activeCalls.clear()
    }

    /**
     * The mapper signals bad data with IllegalArgumentException. StreamFormatInfoException carries
     * its own error id, and any other IllegalArgumentException becomes LS. Exceptions of other
     * types are not caught here.
     */
    private fun processFinalResult(session: LiveStreamSession?, list: LiveStreamList) {
        try {
            val info = LiveInfoStreamMapper.map(session, list, apiMustacheResolver, teleportConfig)
            listener.onComplete(info)
        } catch (e: IllegalArgumentException) {
            if (e is StreamFormatInfoException) {
                listener.onError(e.errorId)
            } else {
                listener.onError(ErrorId.LS)
            }
        }
    }

    /**
     * Returns the first response whose session is non-blank, or null once every HLS URL has
     * failed. Example: with three URLs, if the first returns a blank session and the second throws
     * an HTTP 500 (the listener is told of the code), the third URL's response is returned if its
     * token is present.
     */
    private suspend fun getLiveStreamSession(): LiveStreamSession? {
        //Return null if was error on every call
        if (apiHlsUrlsQueue.isEmpty()) {
            Loggi.w("HLS_SESSION api error: queue of urls is null or empty")
            return null
        }

        val secondaryApiUrl = apiHlsUrlsQueue.poll()
        // A null entry in the queue is skipped without making a call.
        val apiUrl = secondaryApiUrl?.let {
            StringUtils.replaceMustachesInUrl(secondaryApiUrl, apiMustacheResolver)
        } ?: return getLiveStreamSession()

        return withContext(Dispatchers.IO) {
            val request = liveStreamApi.getLiveStreamSession(apiUrl)
            activeCalls.add(request)
            try {
                val result = request.await()
                activeCalls.remove(request)
                val token = result.session
                // A null or blank token counts as a failure, so the next URL is tried.
                if (!token.isNullOrBlank()) {
                    return@withContext result
                } else {
                    Loggi.w("GET_HLS_SESSION_ERROR, url is: $apiUrl")
                    return@withContext getLiveStreamSession()
                }
            } catch (e: HttpRequestException) {
                activeCalls.remove(request)
                listener.onSecondaryApiRequestHttpErrorCode(e.code, apiUrl, e)
                return@withContext getLiveStreamSession()
            } catch (e: MalformedJsonException) {
                activeCalls.remove(request)
                listener.onSecondaryApiParseResponseError(apiUrl, e)
                return@withContext getLiveStreamSession()
            } catch (e: Exception) {
                activeCalls.remove(request)
                Loggi.w("GET_HLS_SESSION_ERROR, url is: $apiUrl")
                return@withContext getLiveStreamSession()
            }
        }
    }

    /**
     * Unlike the session, running out of URLs here is terminal: API1NW is reported and null stops
     * the request.
     */
    private suspend fun getLiveStreamList(): LiveStreamList? {
        if (streamApiUrlsQueue.isEmpty()) {
            Loggi.e("GET_STREAM_INFO_ERROR: queue of urls is empty")
            listener.onError(ErrorId.API1NW)
            return null
        }

        val streamApiUrl = streamApiUrlsQueue.poll()
        val apiUrl = streamApiUrl?.let {
            StringUtils.replaceMustachesInUrl(streamApiUrl, apiMustacheResolver)
        } ?: return getLiveStreamList()

        return withContext(Dispatchers.IO) {
            val request = liveStreamApi.getStreamList(apiUrl)
            activeCalls.add(request)
            try {
                val result = request.await()
                activeCalls.remove(request)
                return@withContext result
            } catch (e: Exception) {
                activeCalls.remove(request)
                // A call cancelled by cancelActiveCall ends the request quietly: no next URL, no
                // API1NW.
                if (request.isCanceled) return@withContext null
                Loggi.e("GET_STREAM_INFO_ERROR, url is: $apiUrl")
                return@withContext getLiveStreamList()
            }
        }
    }

    /**
     * Returns true only when some URL answers blockUser = true. An empty queue, a false answer, or
     * every URL failing all give false, so playback goes ahead.
     */
    private suspend fun checkUserIsBlocking(): Boolean {
        if (proxyTypeQueue.isEmpty()) return false

        val proxyTypeApiUrl = proxyTypeQueue.poll()
        val apiUrl = proxyTypeApiUrl?.let {
            StringUtils.replaceMustachesInUrl(proxyTypeApiUrl, apiMustacheResolver)
        } ?: return checkUserIsBlocking()

        return withContext(Dispatchers.IO) {
            val request = proxyTypeApi.getProxyType(apiUrl)
            activeCalls.add(request)
            try {
                val result = request.await()
                activeCalls.remove(request)
                // Null when proxyTypeResult or blockUser is missing, which the else branch treats
                // as no answer.
                val blockUser = result.proxyTypeResult?.blockUser

                when (blockUser) {
                    true -> {
                        listener.onError(ErrorId.PTB)
                        return@withContext true
                    }
                    false -> {
                        return@withContext false
                    }
                    // No answer from this url, try the next one
                    else -> return@withContext checkUserIsBlocking()
                }
            } catch (e: HttpRequestException) {
                activeCalls.remove(request)
                listener.onSecondaryApiRequestHttpErrorCode(e.code, apiUrl, e)
                return@withContext checkUserIsBlocking()
            } catch (e: MalformedJsonException) {
                Loggi.e("Cant parse json", e)
                listener.onSecondaryApiParseResponseError(apiUrl, e)
                return@withContext checkUserIsBlocking()
            } catch (e: Exception) {
                activeCalls.remove(request)
                Loggi.e("PROXY_TYPE_FETCH_ERROR", e)
                return@withContext checkUserIsBlocking()
            }
        }
    }

    /**
     * onComplete and onError end a request. The two secondary callbacks report per-URL failures
     * while the remaining URLs are still being tried.
     */
    interface LiveStreamPlaylistListener {
        fun onComplete(liveStreamInfo: LiveStreamInfo?)

        fun onError(errorType: ErrorId)

        fun onSecondaryApiRequestHttpErrorCode(httpErrorCode: Int, apiUrl: String?, e: Throwable?)

        fun onSecondaryApiParseResponseError(apiUrl: String?, e: Throwable?)
    }

}
