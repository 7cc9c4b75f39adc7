package com.dorsaren.core.utils

import com.dorsaren.core.BuildConfig

internal object Log {

    val isDebugEnabled: Boolean = BuildConfig.IS_RC

    /**
     * Returns the simple class name of the topmost stack frame, or an empty string when there is
     * no trace.
     */
    fun getName(throwable: Throwable) =
        throwable.stackTrace.firstOrNull()?.className?.substringAfterLast(".") ?: ""

    /**
     * Debug line, built and written only when debug logging is on; inlined so the caller's class
     * names the line.
     */
    inline fun d(message: () -> String) {
        if (isDebugEnabled) {
            android.util.Log.d(TAG, "${getName(Throwable())}:${Thread.currentThread().name} ${message()}")
        }
    }

    inline fun e(message: () -> String) {
        android.util.Log.e(TAG, "${getName(Throwable())}:${Thread.currentThread().name} ${message()}")
    }

    inline fun e(throwable: Throwable) {
        e { throwable.detailedMessage() }
    }

    const val TAG = "TLPRT_ANDRD"
}
