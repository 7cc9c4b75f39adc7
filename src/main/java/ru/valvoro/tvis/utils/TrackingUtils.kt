/*
 * Builds the values that tracking requests send: OS version parts, device names, user id, time
 * strings, random numbers and fixed strings. Each property is a getter that runs on every read, so
 * timestamp, cacheBusting and randomU32Int differ from one read to the next.
 */
package ru.valvoro.tvis.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import ru.welsavia.channelone.tv1player.tracker.TrackerSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.random.Random

/**
 * Вспомогательные значения для запросов трекинга.
 */
@SuppressLint("HardwareIds")
internal object TrackingUtils {

    /**
     * For a release "11.2.1", major is "11" and minor is "2.1". With no dot, major is the whole
     * string and minor falls back to "0.0".
     */
    val osVersionMajor: String
        get() = Uri.encode(Build.VERSION.RELEASE?.substringBefore(".")) ?: ""

    val osVersionMinor: String
        get() = Uri.encode(Build.VERSION.RELEASE?.substringAfter(".", "0.0")) ?: ""

    val deviceVendor: String
        get() = Build.MANUFACTURER ?: ""

    val deviceModel: String
        get() = Build.MODEL ?: ""

    fun getUserId(context: Context): String = TrackerSettings.getUserId() ?: ""

    @get:SuppressLint("SimpleDateFormat")
    val timestamp: String
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().time)

    @SuppressLint("SimpleDateFormat")
    fun getPlayHead(milliseconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(milliseconds)

    /**
     * Eight random decimal digits with leading zeros kept, such as "04918273".
     */
    val cacheBusting: String get() = ((1..8).map { Random.nextInt(10) }).joinToString("")

    val Context.applicationID: String get() {
        return try {
            Uri.encode(applicationContext?.packageName ?: "")
        } catch (e: Exception) {
            ""
        }
    }

    val pageUrl: String
        get() = "0"

    val randomU32Int get() = (0..Int.MAX_VALUE).random()

    val ifaType: String
        get() = "sessionid"

    val SDKVersion
        get() = Uri.encode("1.1.3")
}
