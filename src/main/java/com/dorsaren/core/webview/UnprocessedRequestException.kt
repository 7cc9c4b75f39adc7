/*
 * Unchecked exception that carries only a message.
 */
package com.dorsaren.core.webview

class UnprocessedRequestException(message: String) : RuntimeException(message)
