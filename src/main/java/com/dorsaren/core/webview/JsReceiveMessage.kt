package com.dorsaren.core.webview

/**
 * A message from the page: a call of a native method, or the page's answer to a native message.
 */
sealed class JsReceiveMessage

/**
 * The page calls method with params; requestId is the id the bridge handed back to the page.
 */
data class JsSendMessage(val method: String, val params: JsonValue, val requestId: String) : JsReceiveMessage()

/**
 * The page answers the native message sent with requestId.
 */
data class JsResolveMessage(val requestId: String, val params: JsonValue) : JsReceiveMessage()
