package tv.valvoro.ads.listeners

import android.view.KeyEvent
import ru.valvoro.interfaces.AdView

/**
 * Subclasses must handle every lifecycle callback; each one is given the ad view it is about.
 */
abstract class AdViewListener {
    abstract fun onAdStart(view: AdView)
    abstract fun onAdFinished(view: AdView)
    abstract fun onAdError(view: AdView)
    abstract fun onAdFirstQuartile(view: AdView)
    abstract fun onAdMidpoint(view: AdView)
    abstract fun onAdThirdQuartile(view: AdView)

    /**
     * Empty by default, so a timeout is ignored unless overridden.
     */
    open fun onAdTimeout(view: AdView) {
    }

    open fun onKeyPressed(keyCode: Int, keyEvent: KeyEvent?) {
        // Реализация по умолчанию
    }
}
