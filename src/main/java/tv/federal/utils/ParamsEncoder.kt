package tv.federal.utils

import android.util.Base64
import org.json.JSONObject

/**
 * Builds the `properties` query value of the channels request: the install and usage figures as a
 * JSON object, in URL-safe Base64 without padding.
 */
object ParamsEncoder {
    fun encodeChannelsParams(firstInstallTime: Long, launchNumber: Int, deviceId: String?, watchTime: Long): String {
        val json = JSONObject()
            .put("first_install_time", firstInstallTime)
            .put("launch_number", launchNumber)
            .put("device_id", deviceId ?: "")
            .put("watch_time", watchTime)
        // URL_SAFE uses - and _ for + and /, so the value needs no escaping in a query.
        return Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
