/*
 * Builds the JavaScript call androidBridgeResolve(requestId, params) as a string, passing
 * requestId through appendEscaped and writing params, serialized with Moshi, as JSON through
 * writeJson.
 */
package com.dorsaren.core.webview

import com.squareup.moshi.Moshi
import com.dorsaren.core.utils.appendEscaped
import com.dorsaren.core.utils.writeJson

class NativeResolveMessage(
    private val requestId: String,
    private val params: JsonRepresented,
) : NativeMessage {

    override fun toJS(moshi: Moshi): String {
        val formatter = StringBuilder()
        formatter.append("androidBridgeResolve").append("(")
            .appendEscaped(requestId)
            .append(",")
            .append(writeJson { value(params.toJson(moshi)) })
            .append(")")
        return formatter.toString()
    }

    override fun toString(): String {
        return "NativeResolveMessage(requestId:$requestId, params:$params)"
    }
}
