/*
 * A failure reported back to the web side as JSON with a status, a numeric code and a reason,
 * where status defaults to fail.
 */
package com.dorsaren.core.webview.handlers

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.webview.JsonRepresented

@JsonClass(generateAdapter = true)
internal data class JsHandlerError(
    val status: String = "fail",
    val code: Int,
    val reason: String,
) : JsonRepresented {
    override fun toJson(moshi: Moshi): String = moshi.adapter(JsHandlerError::class.java).toJson(this)
}
