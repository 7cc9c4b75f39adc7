/*
 * Connects native code to the JavaScript bridge in both directions. The init block collects
 * incoming bridge messages one at a time. A JsSendMessage runs a registered handler, and every
 * result is sent back as a resolve carrying the same request id. A JsResolveMessage is matched by
 * id against segment requests that this class sent earlier and stored in resolveMessages, then
 * passed to a resolve handler. Segment requests are recorded there before being sent; manifest
 * requests are not, so the resolve path has nothing to match them against.
 */
package com.dorsaren.core.webview.messages

import android.net.Uri
import com.dorsaren.core.SegmentQuality
import com.dorsaren.core.SegmentType
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage
import com.dorsaren.core.webview.JavaScriptBridge
import com.dorsaren.core.webview.JsReceiveMessage
import com.dorsaren.core.webview.JsResolveMessage
import com.dorsaren.core.webview.JsSendMessage
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.NativeResolveMessage
import com.dorsaren.core.webview.NativeSendMessage
import com.dorsaren.core.webview.RequestIdProvider
import com.dorsaren.core.webview.handlers.Handlers
import com.dorsaren.core.webview.handlers.InvalidParamsException
import com.dorsaren.core.webview.handlers.invalidParamsError
import com.dorsaren.core.webview.handlers.unknownError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class MessagesDispatcher(
    scope: CoroutineScope,
    configuration: TeleportConfiguration,
    private val bridge: JavaScriptBridge,
    private val requestIdProvider: RequestIdProvider,
    private val handlers: Handlers
) {

    private val urlCleaner = configuration.urlCleaner
    private val timeslotParser = configuration.timeslotParser

    /**
     * Pending segment requests keyed by request id. Entries are put by sendSegmentMessage callers
     * and removed by the collecting coroutine in handleResolveMessage. The concurrent map lets
     * these calls overlap without extra locking.
     */
    private val resolveMessages = ConcurrentHashMap<String, NativeSendMessage>()

    init {
        // consumeAsFlow lets the channel be collected only once, so this class must be its sole
        // consumer. flatMapConcat drains each message's result flow before taking the next
        // message, which keeps replies in arrival order. An exception reaching the catch below
        // ends the collection, and no further messages are handled after it.
        bridge.messages
            .consumeAsFlow()
            .flatMapConcat { message -> handleMessage(message) }
            .catch { throwable ->
                android.util.Log.e(
                    "TLPRT_ANDRD",
                    "${Log.getName(Throwable())}:${Thread.currentThread().name} ${throwable.detailedMessage()}"
                )
            }
            .launchIn(scope)
    }

    private suspend fun handleMessage(message: JsReceiveMessage): Flow<JsonRepresented> {
        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} receive $message"
            )
        }

        // Each branch returns a flow whose items flatMapConcat collects; resolve handling always
        // yields an empty one.
        return when (message) {
            is JsSendMessage -> handleSendMessage(message)
            is JsResolveMessage -> handleResolveMessage(message)
        }
    }

    fun sendManifestMessage(uri: Uri) {
        val cleanUrl = urlCleaner(uri.toString())
        val message = ManifestRequestMessage.create(uri, cleanUrl)

        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} send $message"
            )
        }

        bridge.sendToJs(message)
    }

    fun sendSegmentMessage(uri: Uri, segmentType: SegmentType, segmentQuality: SegmentQuality) {
        // The same id becomes the key in resolveMessages, which lets the later resolve be matched.
        val requestId = requestIdProvider.requestId
        val cleanUrl = urlCleaner(uri.toString())
        val timeslot = timeslotParser(uri)

        val message = SegmentRequestMessage.create(
            requestId = requestId,
            uri = uri,
            cleanedUri = cleanUrl,
            segmentType = segmentType,
            timeslot = timeslot.toLong(),
            segmentQuality = segmentQuality
        )

        if (Log.isDebugEnabled) {
            android.util.Log.d(
                "TLPRT_ANDRD",
                "${Log.getName(Throwable())}:${Thread.currentThread().name} send $message"
            )
        }

        // The entry is stored before the message goes to JS, so a resolve reply that arrives
        // quickly still finds it. The resolve reply removes it.
        resolveMessages[requestId] = message

        bridge.sendToJs(message)
    }

    /**
     * An unknown method returns an empty flow, so JS receives no resolve at all. An exception
     * thrown by the handler call itself is not caught here and reaches the catch in init.
     */
    private suspend fun handleSendMessage(message: JsSendMessage): Flow<JsonRepresented> {
        val handler = handlers.getHandler(message.method)
            ?: return emptyFlow()

        val output = handler(message.params)

        // The catch sits before onEach, so a mapped error result is also sent as a resolve.
        // Exceptions raised inside onEach are downstream of this catch and are not mapped.
        return output
            .catch { error ->
                android.util.Log.e(
                    "TLPRT_ANDRD",
                    "${Log.getName(Throwable())}:${Thread.currentThread().name} ${error.detailedMessage()}"
                )

                // For example, InvalidParamsException("bad id") becomes invalidParamsError("bad
                // id"). A null message becomes the empty string.
                val errorResult = when (error) {
                    is InvalidParamsException -> invalidParamsError(error.message.orEmpty())
                    else -> unknownError(error.message.orEmpty())
                }

                emit(errorResult)
            }
            .onEach { result ->
                if (Log.isDebugEnabled) {
                    android.util.Log.d(
                        "TLPRT_ANDRD",
                        "${Log.getName(Throwable())}:${Thread.currentThread().name} on result ${message.requestId} result: $result"
                    )
                }

                // Each emitted item sends its own resolve, so a handler emitting three results
                // sends three resolves under one request id.
                sendResolveMessage(message.requestId, result)
            }
    }

    private fun handleResolveMessage(message: JsResolveMessage): Flow<JsonRepresented> {
        // A resolve for an id this side never sent (or already resolved), or whose method has no
        // resolve handler, is ignored.
        val initialMessage = resolveMessages.remove(message.requestId)
            ?: return emptyFlow()

        // The pending entry is already removed at this point, so a method without a resolve
        // handler drops the request for good.
        val handler = handlers.getResolveHandler(initialMessage.method)
            ?: return emptyFlow()

        handler(initialMessage, message.params)

        return emptyFlow()
    }

    /**
     * The reply reuses the request id from JS, which links the result to the call that asked for
     * it.
     */
    private fun sendResolveMessage(requestId: String, result: JsonRepresented) {
        val message = NativeResolveMessage(requestId = requestId, params = result)

        bridge.resolveJs(message)
    }
}
