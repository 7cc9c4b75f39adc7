/*
 * Carries messages both ways between native code and a page in a WebView. Calls from JavaScript
 * (resolve, send) become messages on the messages channel for a native consumer. Native messages
 * go into a queue that is drained onto the page with evaluateJavascript on the main thread. A
 * drain starts when readyState reports readiness at enqueue time, or some time after the page asks
 * for its config, so messages queued earlier wait until then.
 */
package com.dorsaren.core.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.squareup.moshi.Moshi
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.utils.Log
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JavaScriptBridge(
    private val webView: WebView,
    private val requestIdProvider: RequestIdProvider,
    private val moshi: Moshi,
    teleportConfiguration: TeleportConfiguration,
    private val readyState: WebReadyState
) {

    /**
     * Rendezvous channel: each send suspends until a consumer of messages receives it, which is
     * why the sends are launched.
     */
    private val receiveMessagesChannel = Channel<JsReceiveMessage>()
    /**
     * Unbounded, thread-safe queue filled by resolveJs and sendToJs from any thread.
     */
    private val sendQueue: LinkedBlockingQueue<NativeMessage> = LinkedBlockingQueue()
    private val drainMutex = Mutex()

    private val scope = CoroutineScope(Dispatchers.Default)
    private val configsProvider = JsConfigProvider(teleportConfiguration, moshi)

    val messages: ReceiveChannel<JsReceiveMessage> get() = receiveMessagesChannel

    /**
     * Called by JavaScript on a WebView background thread; the send is launched so that thread
     * never waits for a receiver. It starts on that thread, so messages reach the channel in the
     * order the page sent them.
     */
    @JavascriptInterface
    fun resolve(requestId: String, params: String) {
        Log.d { "resolve message requestId:$requestId params:$params" }
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            receiveMessagesChannel.send(JsResolveMessage(requestId, JsonValue(params)))
        }
    }

    fun resolveJs(message: NativeResolveMessage) {
        Log.d { "resolveJs message $message" }
        enqueue(message)
        // If the page is not ready, the message stays queued until a later drain, such as the one
        // getConfig schedules.
        if (readyState.isReadyForMessages) drainQueue()
    }

    @JavascriptInterface
    fun send(method: String, params: String): String {
        Log.d { "send message $method params:$params" }
        // The id goes back to the page as the return value and also travels on the queued message.
        val requestId = requestIdProvider.requestId
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            receiveMessagesChannel.send(JsSendMessage(method, JsonValue(params), requestId))
        }
        return requestId
    }


    fun sendToJs(message: NativeSendMessage) {
        Log.d { "sendJs message: $message" }
        enqueue(message)
        if (readyState.isReadyForMessages) drainQueue()
    }

    @JavascriptInterface
    fun getConfig(): String {
        readyState.onConfigRequested()
        val config = configsProvider.getJsonConfig()
        scope.launch {
            // Drains whatever was queued before readiness, at least 300 ms after the config string
            // has been returned.
            delay(300)
            drainQueue()
        }
        return config
    }

    private fun enqueue(message: NativeMessage) {
        sendQueue.add(message)
    }

    /**
     * Drains run one at a time, so no other drain empties the queue between isEmpty() and take(),
     * and messages go to the page in the order they were queued.
     */
    private fun drainQueue() {
        scope.launch {
            drainMutex.withLock {
                while (!sendQueue.isEmpty()) {
                    val message = sendQueue.take()
                    if (message != null) {
                        execute(message)
                    }
                }
            }
        }
    }

    private suspend fun execute(message: NativeMessage) {
        // WebView methods such as evaluateJavascript must be called on the main thread.
        withContext(Dispatchers.Main) {
            // Suspends until evaluateJavascript's callback fires, so the next message is evaluated
            // only after this one has finished.
            suspendCoroutine<Unit> { cont ->
                webView.evaluateJavascript(message.toJS(moshi)) {
                    cont.resume(Unit)
                }
            }
        }
    }
}
