/*
 * A TrackAction that runs action on every tick and never leaves the list.
 */
package ru.valvoro.ctc_android_adsdk.view

class EveryTick(private val action: (Double) -> Unit) : TrackAction {
    override fun process(time: Double): Boolean {
        action(time)
        return true
    }
}
