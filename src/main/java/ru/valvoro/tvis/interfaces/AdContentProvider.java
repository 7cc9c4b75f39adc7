package ru.valvoro.tvis.interfaces;

import android.view.View;

import androidx.annotation.NonNull;

import kotlin.coroutines.Continuation;

import ru.valvoro.tvis.adstate.AdMeta;

public interface AdContentProvider {

    @NonNull
    View adView();

    /**
     * Kotlin suspend form: the result may come through the continuation instead of the return
     * value.
     */
    Object getMeta(Continuation<? super AdMeta> $completion);

    Object getData(Continuation<? super Object> $completion);
}
