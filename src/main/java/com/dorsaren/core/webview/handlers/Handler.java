/*
 * Maps one incoming JSON value to a coroutine Flow of JSON-renderable results, which may emit any
 * number of items.
 */
package com.dorsaren.core.webview.handlers;

import com.dorsaren.core.webview.JsonRepresented;
import com.dorsaren.core.webview.JsonValue;

import kotlinx.coroutines.flow.Flow;

public interface Handler
{
    Flow<JsonRepresented> invoke(final JsonValue value);
}
