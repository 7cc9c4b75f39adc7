/*
 * Describes a command message for a Cast receiver: Gson and Jackson both serialize it with the
 * keys action and receiver_config_url, and it holds a request id that stays null until
 * setRequestId is called.
 */
package ru.welsavia.channelone.tv1player.cast

import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName
import su.litvak.chromecast.api.v2.Request

class CastRequest(
    @SerializedName("action")
    val action: String,
    @SerializedName("receiver_config_url")
    @get:JsonProperty("receiver_config_url")
    val receiverConfigUrl: String
) : Request {
    private var id: Long? = null

    override fun getRequestId(): Long? {
        return id
    }

    override fun setRequestId(requestId: Long?) {
        id = requestId
    }
}
