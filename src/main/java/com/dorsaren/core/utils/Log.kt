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
}
