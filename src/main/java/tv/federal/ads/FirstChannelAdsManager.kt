/*
 * Builds ad request URIs for a pre-roll tag and a list of mid-roll tags by appending query
 * parameters: eid1, made of a session value and a fresh UUID, and eid2, the device advertising ID.
 * Each call looks up the advertising ID again and draws new random values, so no state is kept
 * between calls.
 */
package tv.federal.ads

import android.net.Uri
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.util.Date
import java.util.UUID
import tv.federal.BaseApplication

class FirstChannelAdsManager(private val preRollTag: String,
                                   private val midRollTags: List<String>) {

    /**
     * The advertising-ID lookup blocks and must not run on the main thread. A missing id fails the
     * non-null assertion.
     */
    @Throws(GooglePlayServicesNotAvailableException::class, GooglePlayServicesRepairableException::class, IOException::class)
    fun getPrerollUri(): Uri {
        val GAID: String = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getAppComponent().context).id!!
        val prParam = createPRParam()

        // The tag is expected to already hold a query string, since every parameter is joined with
        // "&".
        return Uri.parse(preRollTag + "&eid1=" + eid1(prParam) + "&eid2=" + GAID)
    }

    private fun eid1(prParam: String) = createSessionIDParam() + ":" + prParam

    /**
     * Joins whole seconds since the epoch and a random integer below the given bound, with no
     * separator. For example, 123 seconds and 45 give "12345".
     */
    private fun createSessionIDParam(): String
            = Math.floor((Date().time / 1000).toDouble()).toInt().toString() + Math.floor(Math.random() * 214748364).toInt()


    private fun createPRParam(): String = UUID.randomUUID().toString()

    @Throws(GooglePlayServicesNotAvailableException::class, GooglePlayServicesRepairableException::class, IOException::class)
    fun getMidrollUris(): List<Uri> {
        val GAID: String = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getAppComponent().context).id!!
        val prParam = createPRParam()

        // All URIs share one UUID, but eid1 is rebuilt for each tag, and each tag gets its own
        // random value from 0 to 9999999 inclusive. The output order follows midRollTags.
        return midRollTags.map { addr ->
            Uri.parse(addr + "&random=" + (0..9999999).random()+ "&eid1=" + eid1(prParam) + "&eid2=" + GAID)
        }
    }

}
