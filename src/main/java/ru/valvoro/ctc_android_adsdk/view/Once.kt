/*
 * Returns true while time is below targetTime; once it is reached, it runs the action and returns
 * false.
 */
package ru.valvoro.ctc_android_adsdk.view

class Once(private val targetTime: Double, private val action: () -> Unit) : TrackAction {
    override fun process(time: Double): Boolean {
        if (time >= targetTime) {
            action()
            return false
        }
        return true
    }
}
