package ru.welsavia.channelone.tv1player

/** The SDK's build constants. */
object BuildConfig {
    /**
     * A const, so code compiled against it keeps the old value until it is rebuilt.
     */
    const val SDK_VERSION = "2.9.0"
}
