/*
 * Singleton AdMeta whose two private deferreds start in GlobalScope when the object first
 * initializes.
 */
package ru.valvoro.tvis.adstate

import kotlinx.coroutines.GlobalScope
import ru.valvoro.interfaces.adstate.AdMeta
import kotlinx.coroutines.async

object NoBannerMeta : AdMeta {

    private val dataPromise = GlobalScope.async {  }

    private val metaPromise = GlobalScope.async { NoBannerMeta }

}
