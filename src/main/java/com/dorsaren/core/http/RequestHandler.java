package com.dorsaren.core.http;

import com.dorsaren.core.internal.RequestInternal;

import java.io.IOException;

import kotlin.coroutines.Continuation;

public interface RequestHandler
{
    /**
     * Suspending call: the result comes back through the continuation, or the returned object is
     * the value itself.
     */
    Object handle(final RequestInternal request, final Continuation continuation) throws IOException;

    /**
     * Frees what the handler holds; call it once the handler is no longer used.
     */
    void release();
}
