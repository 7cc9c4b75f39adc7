/*
 * Serializes the API key from the configuration into the JSON string the page receives from
 * getConfig, using Moshi's adapter for NativeConfigs.
 */
package com.dorsaren.core.webview

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.core.utils.Log
import com.dorsaren.core.utils.detailedMessage

class JsConfigProvider(
    teleportConfiguration: TeleportConfiguration,
    private val moshi: Moshi
) {

    private val configs = NativeConfigs(
        apiKey = teleportConfiguration.apiKey
    )

    @JsonClass(generateAdapter = true)
    data class NativeConfigs(
        val apiKey: String
    )

    fun getJsonConfig(): String {
        return try {
            moshi.adapter(NativeConfigs::class.java)
                .toJson(configs)
        } catch (e: Exception) {
            // On a serialization error the page receives an empty string instead of JSON.
            Log.e(e)
            ""
        }
    }
}
