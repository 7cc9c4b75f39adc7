package com.dorsaren.core.webview.handlers

import com.dorsaren.core.webview.JsonValue

/**
 * The params a page sent do not fit the method; reported back to the page as an invalid-params
 * error.
 */
class InvalidParamsException(message: String) : IllegalArgumentException(message) {
    /**
     * The message embeds the raw JSON text exactly as the page sent it.
     */
    constructor(json: JsonValue) : this("Invalid params: ${json.rawJson}")
}
