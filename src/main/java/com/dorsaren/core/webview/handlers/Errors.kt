/*
 * Builds JsHandlerError values with fixed codes: 1000 for invalid parameters and 1001 for unknown
 * failures.
 */
package com.dorsaren.core.webview.handlers

internal fun invalidParamsError(message: String) = JsHandlerError(
    code = 1000,
    reason = message,
)

internal fun unknownError(message: String) = JsHandlerError(
    code = 1001,
    reason = message,
)
