/*
 * Banner-less AdMeta singleton whose deferreds, started on first access, yield Unit and itself.
 */
package ru.valvoro.interfaces.adstate

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object NoBannerMeta : AdMeta{

    val dataPromise: Deferred<Unit> = GlobalScope.async { }

    val metaPromise: Deferred<NoBannerMeta> = GlobalScope.async { NoBannerMeta }

}
