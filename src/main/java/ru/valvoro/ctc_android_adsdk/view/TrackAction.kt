package ru.valvoro.ctc_android_adsdk.view

/**
 * A handler the player runs on each tick with the position in seconds; it stays in the player's
 * list while process returns true.
 */
interface TrackAction {
    /**
     * Return false to have the action dropped after this tick, as a one-shot action does.
     */
    fun process(time: Double): Boolean
}
