/*
 * Returns how many milliseconds a suspending load call takes.
 */
package tv.valvoro.ads.utils

suspend fun measureAdLoadingTime(loadAd: suspend () -> Unit): Long {
    // If loadAd throws, the exception propagates and no time is returned.
    return System.currentTimeMillis().let {
        loadAd()
        System.currentTimeMillis() - it
    }
}
