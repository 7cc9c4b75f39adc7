package ru.valvoro.tvis.interfaces;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

import ru.valvoro.tvis.extensions.MulticastDelegate;
import ru.valvoro.tvis.settings.ComplexSettings;

public interface AdView {

    /**
     * Both arguments must be non-null.
     */
    void prepare(@NonNull @NotNull Object data, @NonNull @NotNull ComplexSettings settings);

    void release();

    /**
     * Suspend form: the return may be the suspension marker while the result is delivered later.
     */
    Object setMediaPlayHead(long ms, Continuation<? super Unit> $completion);

    /**
     * TvisEventsListener callbacks are delivered to the listeners held here.
     */
    @NonNull
    MulticastDelegate<TvisEventsListener> getMulticast();
}
