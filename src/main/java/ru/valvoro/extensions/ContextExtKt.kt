package ru.valvoro.extensions

import android.content.Context

/**
 * Pixels to density-independent pixels on this context's display.
 */
fun Context.px2Dp(px: Int): Float = px / resources.displayMetrics.density
