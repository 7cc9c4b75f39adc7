package ru.valvoro.tvis.views

import ru.valvoro.tvis.interfaces.AdView

/**
 * Receives the start and finish of a Tvis and of each single ad; onAdError has an empty default.
 */
interface AdViewListener {

    fun onTvisStart(view: AdView)

    fun onTvisFinished(view: AdView)

    fun onAdStart(view: AdView)

    fun onAdFinished(view: AdView)

    fun onAdError(view: AdView) {}
}
