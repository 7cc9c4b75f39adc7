package ru.valvoro.tvis.extensions;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public abstract class MulticastDelegateKt {
    @NonNull
    public static final WeakReference weak(Object object) {
        return new WeakReference(object);
    }
}
