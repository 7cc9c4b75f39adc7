/*
 * Builds the native message that asks the segment.open method to handle a URL, carrying the URL
 * and its cleaned form as JSON-serialisable params. create turns the Uri into its string form and
 * uses the two-argument params constructor, so timeslot and segmentType start at zero. The message
 * is always sent with an empty requestId.
 */
package com.dorsaren.core.webview.messages

import android.net.Uri
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.webview.JsonRepresented
import com.dorsaren.core.webview.NativeSendMessage

class ManifestRequestMessage(params: ManifestRequestParams) :
    NativeSendMessage(method = "segment.open", params = params, requestId = "") {

    override fun toString(): String = "ManifestRequestMessage(params=$params)"

    @JsonClass(generateAdapter = true)
    data class ManifestRequestParams(
        val url: String,
        val cleanedUrl: String,
        val timeslot: Long,
        val segmentType: Int
    ) : JsonRepresented {
        constructor(url: String, cleanedUrl: String) : this(
            url = url,
            cleanedUrl = cleanedUrl,
            timeslot = 0L,
            segmentType = 0
        )

        /**
         * Looks up the Moshi adapter for this class on each call and serialises this instance with
         * it.
         */
        override fun toJson(moshi: Moshi): String {
            val adapter = moshi.adapter(ManifestRequestParams::class.java)
            return adapter.toJson(this)
        }
    }

    companion object {
        fun create(uri: Uri, cleanedUrl: String): ManifestRequestMessage {
            val url = uri.toString()
            val params = ManifestRequestParams(url, cleanedUrl)
            return ManifestRequestMessage(params)
        }
    }
}
