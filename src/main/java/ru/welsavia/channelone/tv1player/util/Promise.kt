/*
 * A one-shot bridge that lets callback code hand a single value or error to a coroutine suspended
 * in await. If emmit or emmitThrow runs before await has stored its continuation, the item is kept
 * in a holder and delivered as soon as await suspends, and a stored error wins over a stored
 * value. Once the continuation is no longer active, later emits are ignored, and cancel cancels an
 * await that is still running.
 */
package ru.welsavia.channelone.tv1player.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

class Promise<T> {

    private var continuation: CancellableContinuation<T>? = null

    /**
     * Wrapped in a holder so that an emitted null T can still be told apart from nothing emitted
     * yet.
     */
    private var breakawayValue: BreakawayValue<T>? = null
    private var breakawayThrowable: BreakawayValue<Throwable>? = null

    fun emmit(item: T) {
        if (continuation == null) {
            breakawayValue = BreakawayValue(item)
            return
        } else if (continuation?.isActive == false) {
            return
        }
        continuation?.resumeWith(Result.success(item))
    }

    private data class BreakawayValue<T>(val value: T)

    fun emmitThrow(e: Throwable) {
        if (continuation == null) {
            breakawayThrowable = BreakawayValue(e)
            return
        } else if (continuation?.isActive == false) {
            return
        }

        continuation?.resumeWith(Result.failure(e))
    }

    fun cancel() {
        if (continuation?.isActive == true && continuation?.isCancelled == false) {
            continuation?.cancel(CancellationException())
        }
    }

    suspend fun await(): T = coroutineScope {
        return@coroutineScope try {
            suspendCancellableCoroutine { impl: CancellableContinuation<T> ->
                continuation = impl
                if (impl.isActive) {
                    breakawayThrowable?.let {
                        impl.resumeWith(Result.failure(it.value))
                    } ?: breakawayValue?.let {
                        impl.resumeWith(Result.success(it.value))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }


    }
}
