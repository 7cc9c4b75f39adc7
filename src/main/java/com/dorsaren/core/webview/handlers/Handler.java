package com.dorsaren.core.webview.handlers;

import com.dorsaren.core.webview.JsonValue;

import kotlinx.coroutines.flow.Flow;

public interface Handler
{
    /**
     * Returns a Flow of results for the given JSON value instead of a single reply.
     */
    Flow invoke(final JsonValue value);
}
