/*
 * Turns one JSON request into a segment download and reports the outcome as one JSON result.
 * invoke decodes the raw JSON into one of two parameter shapes and sends it to loadFromCdn or
 * loadFromNodr, then emits a single value on the returned flow. Both paths fetch the URL through
 * segmentLoader. A successful body's source goes to segmentsRequestsFacade.writeSegmentData with a
 * start timestamp, and the returned metrics are wrapped in SegmentLoadResult. A failed or bodiless
 * response becomes a JsHandlerError that carries the HTTP code and message. The CDN path also
 * needs a request already registered in the facade under the segment id, and it reuses that
 * request's headers.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage
import com.dorsaren.core.webview.HttpLoader
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.JsonValue
import com.dorsaren.core.webview.SegmentsRequestsFacade
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class SegmentDownloadHandler(
    moshi: Moshi,
    private val segmentLoader: HttpLoader,
    private val segmentsRequestsFacade: SegmentsRequestsFacade,
) : Handler {

    /**
     * Built once per handler and reused for every call.
     */
    private val paramsAdapter = moshi.adapter(SegmentDownloadParams::class.java)

    /**
     * The flow is cold, so nothing is decoded or loaded until it is collected. Each collection
     * runs the whole download again and either emits one value or throws.
     */
    override operator fun invoke(json: JsonValue): Flow<JsonRepresented> = flow {
        // Any other decoded value, including null, falls to the else branch, which throws with the
        // raw text.
        val result = when (val params = paramsAdapter.fromJson(json.rawJson)) {
            is CdnSegmentDownloadParams -> loadFromCdn(params)
            is NodrSegmentDownloadParams -> loadFromNodr(params)

            else -> throw InvalidParamsException(json.rawJson)
        }
        emit(result)
    }

    private fun loadFromCdn(params: CdnSegmentDownloadParams): JsonRepresented {
        // The lookup runs before any network call, so an unknown id throws without loading
        // anything. This path has no catch, so loader exceptions also reach the collector.
        val request = segmentsRequestsFacade.getRequestBySegmentId(params.segmentId)
            ?: throw IllegalStateException("No such segment request: ${params.segmentId}")
        val ts = System.currentTimeMillis()
        val response = segmentLoader.load(params.url, request.headers)
        val body = response.body
        return if (response.isSuccessful && body != null) {
            val metrics = segmentsRequestsFacade.writeSegmentData(ts, params.segmentId, body.source())
            SegmentLoadResult(metrics)
        } else {
            // Only this branch closes the response here; on success the body's source is handed to
            // writeSegmentData instead.
            errorLoad(response.code, response.message).also { response.close() }
        }
    }

    private suspend fun loadFromNodr(params: NodrSegmentDownloadParams): JsonRepresented {
        val timeout = params.timeout
        val url = params.url
        val segmentId = params.segmentId
        // The guard keeps the message string from being built when debug logging is off.
        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} " +
                    "load from nodr segmentId:$segmentId, timeout=$timeout, url=$url"
            )
        }
        // Unlike loadFromCdn, this path turns failures into result values, so the flow emits an
        // error object instead of throwing.
        return try {
            val ts = System.currentTimeMillis()
            val response = segmentLoader.loadWithTimeout(url, timeout)
            val body = response.body
            return if (response.isSuccessful && body != null) {
                val metrics = segmentsRequestsFacade.writeSegmentData(ts, segmentId, body.source())
                SegmentLoadResult(metrics)
            } else {
                errorLoad(response.code, response.message).also { response.close() }
            }
        } catch (e: TimeoutCancellationException) {
            android.util.Log.e(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} ${e.detailedMessage()}"
            )
            timeoutLoadError()
        } catch (e: Exception) {
            android.util.Log.e(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} ${e.detailedMessage()}"
            )
            unknownError(e.detailedMessage())
        }
    }

    sealed class SegmentDownloadParams(val type: String)

    @JsonClass(generateAdapter = true)
    class NodrSegmentDownloadParams(
        type: String,
        val segmentId: String,
        val url: String,
        val timeout: Long,
    ) : SegmentDownloadParams(type)

    @JsonClass(generateAdapter = true)
    class CdnSegmentDownloadParams(
        type: String,
        val segmentId: String,
        val url: String,
    ) : SegmentDownloadParams(type)

    @JsonClass(generateAdapter = true)
    data class SegmentLoadResult(val status: String, val stat: SegmentLoadStat) : JsonRepresented {
        /**
         * Fixes status to "ok" and copies size, ttfb and ttlb from the facade's metrics.
         */
        constructor(metrics: SegmentsRequestsFacade.SegmentReadMetrics) : this(
            status = "ok",
            stat = SegmentLoadStat(
                payloadSize = metrics.size,
                ttfb = metrics.ttfb,
                ttlb = metrics.ttlb
            )
        )

        override fun toJson(moshi: Moshi): String {
            return moshi.adapter(SegmentLoadResult::class.java).toJson(this)
        }
    }

    @JsonClass(generateAdapter = true)
    data class SegmentLoadStat(
        val payloadSize: Long,
        val ttfb: Long,
        val ttlb: Long,
    )

    /**
     * Passes the HTTP status and message through unchanged; for example, a 404 response becomes
     * code 404 with that response's message.
     */
    private fun errorLoad(code: Int, message: String) = JsHandlerError(code = code, reason = message)

    /**
     * Code 0 is not a valid HTTP status, so a timeout cannot be mistaken for a response code.
     */
    private fun timeoutLoadError() = JsHandlerError(code = 0, reason = "timeout")

}
