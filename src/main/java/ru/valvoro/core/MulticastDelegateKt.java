package ru.valvoro.core;

import java.lang.ref.WeakReference;

/**
 * Holds Kotlin top-level functions as static methods, so the class is never instantiated.
 */
public abstract class MulticastDelegateKt {
    /**
     * The returned reference does not keep value alive; get() returns null once value has been
     * collected.
     */
    public static final <T> WeakReference<T> weak(T value) {
        return new WeakReference<>(value);
    }
}
