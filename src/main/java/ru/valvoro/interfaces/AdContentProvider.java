package ru.valvoro.interfaces;

import android.view.View;

import androidx.annotation.Nullable;

import kotlin.coroutines.Continuation;

import ru.valvoro.interfaces.adstate.AdMeta;

public interface AdContentProvider {
    @Nullable
    View adView();

    /**
     * A Kotlin suspend function seen from Java. It may return the coroutine-suspended marker
     * instead of a result.
     */
    public Object getData(Continuation continuation);

    public Object getMeta(Continuation<? super AdMeta> continuation);
}
