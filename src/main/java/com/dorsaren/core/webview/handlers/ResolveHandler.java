/*
 * Callback receiving a native message and a JSON value; it returns nothing, so its effect lies
 * inside the implementation.
 */
package com.dorsaren.core.webview.handlers;

import com.dorsaren.core.webview.JsonValue;
import com.dorsaren.core.webview.NativeMessage;

public interface ResolveHandler
{
    void invoke(final NativeMessage message, final JsonValue value);
}
