package ru.welsavia.channelone.tv1player.cast

/** A found Chromecast as the device dialog lists it. */
data class ChromeCastDeviceViewModel(val name: String?, val title: String?, val address: String?)

/** Tells the host app whether casting can be offered. */
interface ChromeCastIsAvailableListener {
    fun onChromeCastIsAvailableListener(isAvailable: Boolean)

    /**
     * No-op default, so callers never need a null check before notifying.
     */
    object Empty : ChromeCastIsAvailableListener {
        override fun onChromeCastIsAvailableListener(isAvailable: Boolean) {}
    }
}

/** Tells the host app when casting starts and stops. */
interface ChromeCastStreamListener {
    fun onStreamStart()

    fun onStreamStop()

    /**
     * No-op default that ignores both events.
     */
    object Empty : ChromeCastStreamListener {
        override fun onStreamStart() {}

        override fun onStreamStop() {}
    }
}
