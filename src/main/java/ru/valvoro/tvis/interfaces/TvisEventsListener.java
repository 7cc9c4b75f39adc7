/*
 * Callbacks for an interactive's request, start, expansion, end and failure; only the failure
 * callback carries a non-null cause.
 */
package ru.valvoro.tvis.interfaces;

import androidx.annotation.NonNull;

public interface TvisEventsListener {
    void interactiveStart();
    void interactiveEnd();
    void interactiveExpanded();
    void interactiveError(@NonNull Throwable throwable);
    void interactiveRequest();
}
