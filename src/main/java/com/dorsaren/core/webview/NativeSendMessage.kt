/*
 * Abstract base whose toJS renders the call androidBridgeSend(method, params, requestId), escaping
 * method and requestId with appendEscaped and writing params as JSON through writeJson; subclasses
 * fix all three values at construction.
 */
package com.dorsaren.core.webview

import com.squareup.moshi.Moshi
import com.dorsaren.core.utils.appendEscaped
import com.dorsaren.core.utils.writeJson

abstract class NativeSendMessage(
    val method: String,
    val params: JsonRepresented,
    private val requestId: String
) : NativeMessage {

    override fun toJS(moshi: Moshi): String {
        val formatter = StringBuilder()
        formatter
            .append("androidBridgeSend")
            .append("(")
            .appendEscaped(method)
            .append(",").append(writeJson { value(params.toJson(moshi)) })
            .append(",")
            .appendEscaped(requestId)
            .append(")")
        return formatter.toString()
    }
}
