package ru.welsavia.channelone.tv1player.ad

/** Receives the click URL of an ad; by default the SDK opens it in a browser. */
interface AdClickListener {
    /**
     * Implement this to handle the URL yourself instead of the browser default.
     */
    fun onAdClicked(clickUrl: String)
}
